// Stand-in for the cluster's replication sink metrics; every instance reads the same counts.
package org.apache.hadoop.hbase.replication.regionserver;

import java.util.concurrent.atomic.AtomicLong;

public class MetricsSink {
  private static final AtomicLong APPLIED_OPS = new AtomicLong();
  private static final AtomicLong APPLIED_HFILES = new AtomicLong();

  public void applyBatch(long ops, long hfiles) {
    APPLIED_OPS.addAndGet(ops);
    APPLIED_HFILES.addAndGet(hfiles);
  }

  public long getAppliedOps() {
    return APPLIED_OPS.get();
  }

  public long getAppliedHFiles() {
    return APPLIED_HFILES.get();
  }
}
