/*
 * Reads the whole input file into memory, splits it into lines and then fields, and turns each
 * field except the row key into a cell of the family:qualifier named at the same position in
 * importtsv.columns. Every cell of a run shares one timestamp. Cells are grouped per family in a
 * TreeMap, so families are written in name order, each to its own path under the bulk output dir.
 * Before that, the table is created only when it does not exist, with one family per non-row-key
 * column.
 */
package org.apache.hadoop.hbase.mapreduce;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.regionserver.HStoreFile;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.util.Tool;

/**
 * Turns a file of separated values into one store file per family under the bulk output dir,
 * ready for LoadIncrementalHFiles, and creates the table when it is absent. Usage:
 * -Dimporttsv.columns=HBASE_ROW_KEY,family:qualifier,... -Dimporttsv.separator=,
 * -Dimporttsv.bulk.output=dir tableName inputFile. The input is read as bytes, in lines split at
 * '\n' and fields split at the separator's byte.
 */
public class ImportTsv extends Configured implements Tool {
  public static final String BULK_OUTPUT_CONF_KEY = "importtsv.bulk.output";
  public static final String SEPARATOR_CONF_KEY = "importtsv.separator";
  public static final String COLUMNS_CONF_KEY = "importtsv.columns";
  public static final String ROWKEY_COLUMN_SPEC = "HBASE_ROW_KEY";

  @Override
  public int run(String[] args) throws Exception {
    Configuration conf = getConf();
    TableName tableName = TableName.valueOf(args[0]);
    String[] columns = conf.getStrings(COLUMNS_CONF_KEY);
    // The row key's position in the column list picks which field of each line becomes the row.
    int rowKeyIndex = Arrays.asList(columns).indexOf(ROWKEY_COLUMN_SPEC);
    // Only the first UTF-8 byte of the separator is used, tab by default; a multi-byte separator
    // splits at its leading byte alone.
    byte separator = conf.get(SEPARATOR_CONF_KEY, "\t").getBytes(StandardCharsets.UTF_8)[0];
    try (Connection connection = ConnectionFactory.createConnection(conf);
        Admin admin = connection.getAdmin()) {
      if (!admin.tableExists(tableName)) {
        TableDescriptorBuilder builder = TableDescriptorBuilder.newBuilder(tableName);
        for (String column : columns) {
          if (!column.equals(ROWKEY_COLUMN_SPEC)) {
            // Only the text before the first ':' names the family, so "cf:a" and "cf:b" both give
            // family cf.
            builder.setColumnFamily(ColumnFamilyDescriptorBuilder.of(column.split(":", 2)[0]));
          }
        }
        admin.createTable(builder.build());
      }
    }
    Path input = new Path(args[1]);
    byte[] data;
    try (FSDataInputStream in = input.getFileSystem(conf).open(input)) {
      data = IOUtils.readFullyToByteArray(in);
    }
    // Taken once, so all cells of all rows in this run carry the same timestamp.
    long now = System.currentTimeMillis();
    Map<String, List<Cell>> familyCells = new TreeMap<>();
    for (byte[] line : split(data, (byte) '\n')) {
      List<byte[]> fields = split(line, separator);
      // Skips empty lines, including the empty last part after a trailing newline, and lines too
      // short to reach the row key; with the row key at index 2, the line "a,b" has 2 fields and
      // is dropped.
      if (line.length == 0 || fields.size() <= rowKeyIndex) {
        continue;
      }
      // Extra fields beyond the configured columns are ignored, and missing trailing fields give
      // no cell: with columns A,B,C and a line of 2 fields, only the first two positions are used.
      for (int i = 0; i < Math.min(columns.length, fields.size()); i++) {
        if (i != rowKeyIndex) {
          // The limit of 2 keeps any further ':' in the qualifier, so "cf:a:b" gives qualifier
          // "a:b".
          String[] column = columns[i].split(":", 2);
          familyCells.computeIfAbsent(column[0], family -> new ArrayList<>())
              .add(new Cell(fields.get(rowKeyIndex), Bytes.toBytes(column[0]),
                  Bytes.toBytes(column[1]), now, fields.get(i)));
        }
      }
    }
    Path output = new Path(conf.get(BULK_OUTPUT_CONF_KEY));
    for (Map.Entry<String, List<Cell>> family : familyCells.entrySet()) {
      // Writes each family's cells to output/<family>, in input order; nothing here sorts them.
      HStoreFile.write(output.getFileSystem(conf), new Path(output, family.getKey()),
        family.getValue());
    }
    return 0;
  }

  /**
   * Splits at every separator byte and keeps empty parts; the loop runs to bytes.length inclusive
   * so the tail after the last separator is emitted too: "a,,b" gives [a, "", b], "a," gives [a,
   * ""], and an empty array gives one empty part.
   */
  private static List<byte[]> split(byte[] bytes, byte separator) {
    List<byte[]> parts = new ArrayList<>();
    int start = 0;
    for (int i = 0; i <= bytes.length; i++) {
      if (i == bytes.length || bytes[i] == separator) {
        parts.add(Arrays.copyOfRange(bytes, start, i));
        start = i + 1;
      }
    }
    return parts;
  }
}
