package org.apache.hadoop.hbase.mapreduce;

import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

/**
 * Names of MapReduce settings that the jobs' tests use.
 */
public final class MapreduceTestingShim {
  private MapreduceTestingShim() {
  }

  /** The key of a job's output dir. */
  public static String getMROutputDirProp() {
    // FileOutputFormat.setOutputPath stores a job's output dir under this key.
    return FileOutputFormat.OUTDIR;
  }
}
