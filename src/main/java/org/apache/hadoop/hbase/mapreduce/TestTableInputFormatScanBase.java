/*
 * Shared setup and a reverse-scan check for MapReduce table-input tests. Once per class it starts
 * a mini cluster, creates a 26-region table and loads all 17,576 three-letter rows.
 * testReverseScan then runs a job whose mapper checks that each split's rows arrive in strictly
 * descending order. Its single reducer checks the highest and lowest keys of the whole scan
 * against the expected first and last rows passed through the job configuration. The reducer
 * receives keys in ascending order, so the highest key marks where the reversed scan began and the
 * lowest where it ended.
 */
package org.apache.hadoop.hbase.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;

/**
 * Scans through TableInputFormat in a MapReduce job over a table of two families, split into a
 * region per first letter, holding every row from "aaa" to "zzz".
 */
public abstract class TestTableInputFormatScanBase {
  static final HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
  static final TableName TABLE_NAME = TableName.valueOf("scantest");
  static final byte[][] INPUT_FAMILYS = { Bytes.toBytes("content1"), Bytes.toBytes("content2") };
  /**
   * Configuration keys that carry the expected first and last rows from the test into the reducer
   * task.
   */
  private static final String KEY_FIRST = "scan.expected.first";
  private static final String KEY_LAST = "scan.expected.last";

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    TEST_UTIL.startMiniCluster();
    TableDescriptorBuilder builder = TableDescriptorBuilder.newBuilder(TABLE_NAME);
    for (byte[] family : INPUT_FAMILYS) {
      builder.setColumnFamily(ColumnFamilyDescriptorBuilder.of(family));
    }
    // 25 split keys 'b' to 'z' give 26 regions, one per first letter; the first region holds keys
    // below "b", and the last holds "z" and up.
    byte[][] splitKeys = new byte[25][];
    for (int i = 0; i < splitKeys.length; i++) {
      splitKeys[i] = new byte[] { (byte) ('b' + i) };
    }
    TEST_UTIL.getAdmin().createTable(builder.build(), splitKeys);
    List<Put> puts = new ArrayList<>();
    for (char a = 'a'; a <= 'z'; a++) {
      for (char b = 'a'; b <= 'z'; b++) {
        for (char c = 'a'; c <= 'z'; c++) {
          byte[] row = new byte[] { (byte) a, (byte) b, (byte) c };
          Put put = new Put(row);
          for (byte[] family : INPUT_FAMILYS) {
            // Each family gets one cell with a null qualifier whose value is the row key itself.
            put.addColumn(family, null, row);
          }
          puts.add(put);
        }
      }
    }
    try (Table table = TEST_UTIL.getConnection().getTable(TABLE_NAME)) {
      // All 17,576 puts go to the table in a single batch call.
      table.put(puts);
    }
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
  }

  /** Emits each row, failing when a split's rows do not come in descending order. */
  public static class ScanMapper extends TableMapper<Text, NullWritable> {
    /**
     * Kept per mapper instance, so the order check covers one split and not the order across
     * regions.
     */
    private byte[] previous;

    @Override
    public void map(ImmutableBytesWritable key, Result value, Context context)
        throws IOException, InterruptedException {
      // Equal keys fail too, since a reversed scan gives each row once: "abc" after "abd" passes,
      // while "abd" after "abc" or after itself throws.
      if (previous != null && Bytes.compareTo(key.get(), previous) >= 0) {
        throw new IOException("Row " + Bytes.toString(key.get()) + " after "
            + Bytes.toString(previous) + " in a reversed scan");
      }
      previous = key.get();
      context.write(new Text(key.get()), NullWritable.get());
    }
  }

  /**
   * Gets the rows in ascending order, so the scan's first row is the highest key and its last row
   * the lowest; fails the job unless both are the expected ones.
   */
  public static class ScanReducer extends Reducer<Text, NullWritable, NullWritable, NullWritable> {
    private String lowest;
    private String highest;

    @Override
    protected void reduce(Text key, Iterable<NullWritable> values, Context context) {
      if (lowest == null) {
        lowest = key.toString();
      }
      highest = key.toString();
    }

    @Override
    protected void cleanup(Context context) throws IOException {
      String first = context.getConfiguration().get(KEY_FIRST);
      String last = context.getConfiguration().get(KEY_LAST);
      // With no rows at all, highest and lowest stay null, equals is false, and the job fails.
      if (!first.equals(highest) || !last.equals(lowest)) {
        throw new IOException("Scan went from " + highest + " to " + lowest + ", expected "
            + first + " to " + last);
      }
    }
  }

  /** Scans in reverse from start down to stop (excluded) and expects to end at last. */
  protected void testReverseScan(String start, String stop, String last)
      throws IOException, InterruptedException, ClassNotFoundException {
    // Reversed, the start row is the high end and the stop row the excluded low end. The reducer
    // compares the highest row with start, so start must be an existing row. last is the lowest
    // row above stop: start "zzz" with stop "yyy" gives last "yyz".
    Scan scan = new Scan().withStartRow(Bytes.toBytes(start)).withStopRow(Bytes.toBytes(stop))
        .setReversed(true);
    Job job = Job.getInstance(TEST_UTIL.getConfiguration(), "Scan from " + start + " to " + stop);
    // Set on the job's own copy of the configuration, so they reach the reducer task without
    // changing TEST_UTIL's configuration.
    job.getConfiguration().set(KEY_FIRST, start);
    job.getConfiguration().set(KEY_LAST, last);
    TableMapReduceUtil.initTableMapperJob(TABLE_NAME.getNameAsString(), scan, ScanMapper.class,
      Text.class, NullWritable.class, job);
    job.setReducerClass(ScanReducer.class);
    // One reducer, so a single cleanup sees every row of the scan; with several, each would check
    // only its own share of keys.
    job.setNumReduceTasks(1);
    job.setOutputFormatClass(NullOutputFormat.class);
    Assert.assertTrue(job.waitForCompletion(true));
  }
}
