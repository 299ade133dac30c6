// Stand-in for the cluster's table input format: one split per region that the scan's range
// touches, in the scan's order, each read through the client table.
package org.apache.hadoop.hbase.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class TableInputFormat extends InputFormat<ImmutableBytesWritable, Result> {
  public static final String INPUT_TABLE = "hbase.mapreduce.inputtable";
  public static final String SCAN = "hbase.mapreduce.scan";

  /** Hands the rows that read() gives to the mapper, keyed by row. */
  abstract static class ResultRecordReader extends RecordReader<ImmutableBytesWritable, Result> {
    private Iterator<Result> rows;
    private Result current;

    protected abstract List<Result> read(TableSplit split, Configuration conf) throws IOException;

    @Override
    public void initialize(InputSplit split, TaskAttemptContext context) throws IOException {
      rows = read((TableSplit) split, context.getConfiguration()).iterator();
    }

    @Override
    public boolean nextKeyValue() {
      current = rows.hasNext() ? rows.next() : null;
      return current != null;
    }

    @Override
    public ImmutableBytesWritable getCurrentKey() {
      return new ImmutableBytesWritable(current.getRow());
    }

    @Override
    public Result getCurrentValue() {
      return current;
    }

    @Override
    public float getProgress() {
      return rows.hasNext() ? 0 : 1;
    }

    @Override
    public void close() {
    }
  }

  @Override
  public List<InputSplit> getSplits(JobContext context) throws IOException {
    Configuration conf = context.getConfiguration();
    // This stub needs SCAN to be set, while HBase builds a scan from other job keys when it is
    // missing.
    Scan scan = TableMapReduceUtil.convertStringToScan(conf.get(SCAN));
    List<InputSplit> splits = new ArrayList<>();
    try (Connection connection = ConnectionFactory.createConnection(conf)) {
      for (HRegionInfo region : connection.getAdmin()
          .getTableRegions(TableName.valueOf(conf.get(INPUT_TABLE)))) {
        if (scan.overlaps(region.getStartKey(), region.getEndKey())) {
          splits.add(new TableSplit(region.getEncodedName(), region.getStartKey(),
              region.getEndKey()));
        }
      }
    }
    if (scan.isReversed()) {
      Collections.reverse(splits);
    }
    return splits;
  }

  @Override
  public RecordReader<ImmutableBytesWritable, Result> createRecordReader(InputSplit split,
      TaskAttemptContext context) {
    return new ResultRecordReader() {
      @Override
      protected List<Result> read(TableSplit split, Configuration conf) throws IOException {
        List<Result> rows = new ArrayList<>();
        try (Connection connection = ConnectionFactory.createConnection(conf);
            ResultScanner scanner = connection.getTable(TableName.valueOf(conf.get(INPUT_TABLE)))
                .getScanner(TableMapReduceUtil.convertStringToScan(conf.get(SCAN)))) {
          for (Result row = scanner.next(); row != null; row = scanner.next()) {
            if (split.containsRow(row.getRow())) {
              rows.add(row);
            }
          }
        }
        return rows;
      }
    };
  }
}
