package org.apache.hadoop.hbase.mapreduce;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.HotColdUtils;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.util.Tool;

/**
 * Counts the rows of a table with a map-only MapReduce job.
 * Usage: tableName [--expectedCount=N] [--hotonly]. The run fails when the job fails, or when an
 * expected count is given and the count differs; --hotonly counts the rows that have hot data.
 */
public class RowCounter extends Configured implements Tool {

  /** Counts each row it is given in {@link Counters#ROWS}. */
  public static class RowCounterMapper extends TableMapper<ImmutableBytesWritable, Result> {
    public enum Counters {
      ROWS
    }

    @Override
    public void map(ImmutableBytesWritable row, Result values, Context context) {
      context.getCounter(Counters.ROWS).increment(1);
    }
  }

  @Override
  public int run(String[] args) throws Exception {
    // Any argument other than the two flags is taken as the table name, and the last such argument
    // wins.
    String tableName = null;
    // A negative count means none was given. --expectedCount=0 checks for an empty table, and a
    // negative value checks nothing.
    long expectedCount = -1;
    Scan scan = new Scan();
    for (String arg : args) {
      if (arg.startsWith("--expectedCount=")) {
        // A value that is not a number throws NumberFormatException.
        expectedCount = Long.parseLong(arg.substring("--expectedCount=".length()));
      } else if (arg.equals("--hotonly")) {
        scan.setAttribute(HotColdUtils.HOT_ONLY, Bytes.toBytes(true));
      } else {
        tableName = arg;
      }
    }
    Job job = Job.getInstance(getConf(), "rowcounter_" + tableName);
    job.setJarByClass(RowCounter.class);
    TableMapReduceUtil.initTableMapperJob(tableName, scan, RowCounterMapper.class,
      ImmutableBytesWritable.class, Result.class, job);
    // The job is map-only with no output, so the count comes back only through the job counters.
    job.setOutputFormatClass(NullOutputFormat.class);
    job.setNumReduceTasks(0);
    if (!job.waitForCompletion(true)) {
      return 1;
    }
    // The framework sums this counter over all map tasks.
    long rows = job.getCounters().findCounter(RowCounterMapper.Counters.ROWS).getValue();
    return expectedCount < 0 || rows == expectedCount ? 0 : 1;
  }
}
