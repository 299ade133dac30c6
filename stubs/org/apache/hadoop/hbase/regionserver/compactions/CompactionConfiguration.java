// Stand-in for the cluster's compaction settings.
package org.apache.hadoop.hbase.regionserver.compactions;

public final class CompactionConfiguration {
  /** Threads that clear compacted files away; the stand-in archives them as it compacts. */
  public static final String HBASE_HFILE_COMPACTION_DISCHARGER_THREAD_COUNT =
      "hbase.hfile.compaction.discharger.thread.count";

  private CompactionConfiguration() {
  }
}
