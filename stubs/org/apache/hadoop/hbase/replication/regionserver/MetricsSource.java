// Stand-in for the cluster's replication source metrics.
package org.apache.hadoop.hbase.replication.regionserver;

import java.util.List;

import org.apache.hadoop.hbase.replication.ReplicationEndpoint.Entry;

public class MetricsSource {
  private long sizeOfLogQueue;
  private long timeForLogToReplicate;
  private long sizeOfHFileRefsQueue;
  private long shippedOps;
  private long shippedHFiles;
  private long failedReplicationAttempts;

  /** Takes the figures of the queue: its entries, the oldest's age and its bulk-loaded files. */
  synchronized void refreshQueue(List<Entry> queue) {
    // Counts queued entries here; in HBase this figure is the number of WAL files waiting in the
    // queue.
    sizeOfLogQueue = queue.size();
    timeForLogToReplicate =
        queue.isEmpty() ? 0 : System.currentTimeMillis() - queue.get(0).getTime();
    sizeOfHFileRefsQueue = queue.stream().mapToLong(entry -> entry.getHFiles().size()).sum();
  }

  synchronized void shipped(List<Entry> batch) {
    shippedOps += batch.size();
    shippedHFiles += batch.stream().mapToLong(entry -> entry.getHFiles().size()).sum();
  }

  synchronized void incrFailedReplicationAttempts() {
    failedReplicationAttempts++;
  }

  public synchronized long getSizeOfLogToReplicate() {
    return sizeOfLogQueue;
  }

  public synchronized long getTimeForLogToReplicate() {
    return timeForLogToReplicate;
  }

  public synchronized long getSizeOfHFileRefsQueue() {
    return sizeOfHFileRefsQueue;
  }

  public synchronized long getShippedOps() {
    return shippedOps;
  }

  public synchronized long getShippedHFiles() {
    return shippedHFiles;
  }

  public synchronized long getFailedReplicationAttempts() {
    return failedReplicationAttempts;
  }

  /** The stand-in's sources filter no edits. */
  public long getLogEditsFiltered() {
    // Always 0 here, whereas HBase counts the edits that its WAL entry filters drop.
    return 0;
  }
}
