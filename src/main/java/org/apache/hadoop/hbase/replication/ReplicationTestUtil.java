package org.apache.hadoop.hbase.replication;

import java.io.IOException;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.client.Table;

/**
 * Waits for replicated rows on a peer.
 */
public final class ReplicationTestUtil {
  private ReplicationTestUtil() {
  }

  /** Polls the table's row count until it reaches expectedRows or timeoutMs have passed. */
  public static void waitForReplication(Table table, int expectedRows, long timeoutMs)
      throws IOException, InterruptedException {
    long deadline = System.currentTimeMillis() + timeoutMs;
    // Returns quietly on timeout, so the caller must check the count itself. Each check scans the
    // whole table.
    while (HBaseTestingUtility.countRows(table) < expectedRows
        && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
    }
  }
}
