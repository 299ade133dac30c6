// Stand-in for the cluster's compaction type; the stand-in has normal stores only.
package org.apache.hadoop.hbase.client;

public enum CompactType {
  NORMAL
}
