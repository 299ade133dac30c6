package org.apache.hadoop.hbase.client;

/**
 * The files a major compaction takes: ALL for the hot files and the cold files that need
 * rewriting, COLD for the cold files only.
 */
public enum CompactionScopeType {
  /**
   * CompactionTool always compacts with ALL.
   */
  ALL,
  COLD
}
