/*
 * Lists each subdirectory of the given dir, takes its name as a family and every entry inside it
 * as a file to load, and hands the whole map to the table's bulkLoad in one call over a new
 * connection. Plain files directly under the dir are ignored.
 */
package org.apache.hadoop.hbase.tool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.Tool;

/**
 * Bulk-loads the store files of a dir holding one subdir per family into a table.
 * Usage: dir tableName.
 */
public class LoadIncrementalHFiles extends Configured implements Tool {
  public LoadIncrementalHFiles(Configuration conf) {
    super(conf);
  }

  @Override
  public int run(String[] args) throws Exception {
    Path dir = new Path(args[0]);
    FileSystem fs = dir.getFileSystem(getConf());
    // Byte-array keys need BYTES_COMPARATOR, because arrays compare by identity; the TreeMap also
    // orders families by their bytes.
    Map<byte[], List<Path>> familyFiles = new TreeMap<>(Bytes.BYTES_COMPARATOR);
    for (FileStatus family : fs.listStatus(dir)) {
      if (family.isDirectory()) {
        List<Path> files = new ArrayList<>();
        // Entries are taken as listed, without filtering by type or name.
        for (FileStatus file : fs.listStatus(family.getPath())) {
          files.add(file.getPath());
        }
        familyFiles.put(Bytes.toBytes(family.getPath().getName()), files);
      }
    }
    try (Connection connection = ConnectionFactory.createConnection(getConf());
        Table table = connection.getTable(TableName.valueOf(args[1]))) {
      table.bulkLoad(familyFiles);
    }
    // Returns 0 once bulkLoad returns; any failure comes out as an exception instead.
    return 0;
  }
}
