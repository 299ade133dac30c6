package org.apache.hadoop.hbase.mapreduce;

import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.HotColdUtils;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.reduce.LongSumReducer;
import org.apache.hadoop.util.Tool;

/**
 * Counts the rows of a table and their qualifiers (one per column of each family of a row) with a
 * MapReduce job whose one reducer writes "Total ROWS" and "Total Qualifiers across all Rows"
 * lines to the output dir. Usage: tableName outputDir [--hotonly]; --hotonly counts hot data only.
 */
public class CellCounter extends Configured implements Tool {
  static final String TOTAL_ROWS = "Total ROWS";
  static final String TOTAL_QUALIFIERS = "Total Qualifiers across all Rows";

  /** Emits one row and the row's column count. */
  public static class CellCounterMapper extends TableMapper<Text, LongWritable> {
    @Override
    public void map(ImmutableBytesWritable row, Result values, Context context)
        throws IOException, InterruptedException {
      // LongSumReducer adds the values per key. Rows with 2, 1 and 4 cells give Total ROWS 3 and
      // Total Qualifiers 7.
      context.write(new Text(TOTAL_ROWS), new LongWritable(1));
      // values.size() is the number of cells in the row's Result.
      context.write(new Text(TOTAL_QUALIFIERS), new LongWritable(values.size()));
    }
  }

  @Override
  public int run(String[] args) throws Exception {
    Scan scan = new Scan();
    // The flag may sit anywhere, but args[0] and args[1] are always read as the table and the
    // output dir, so it must come after them.
    if (Arrays.asList(args).contains("--hotonly")) {
      scan.setAttribute(HotColdUtils.HOT_ONLY, Bytes.toBytes(true));
    }
    Job job = Job.getInstance(getConf(), "CellCounter_" + args[0]);
    job.setJarByClass(CellCounter.class);
    TableMapReduceUtil.initTableMapperJob(args[0], scan, CellCounterMapper.class, Text.class,
      LongWritable.class, job);
    job.setReducerClass(LongSumReducer.class);
    // With one reducer, each total is a single line in a single output file.
    job.setNumReduceTasks(1);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(LongWritable.class);
    FileOutputFormat.setOutputPath(job, new Path(args[1]));
    return job.waitForCompletion(true) ? 0 : 1;
  }
}
