// Stand-in for the cluster's waiting helper.
package org.apache.hadoop.hbase;

import org.junit.Assert;

public final class Waiter {
  private Waiter() {
  }

  public interface Predicate<E extends Exception> {
    boolean evaluate() throws E;
  }

  /** Polls the predicate every 100 ms until it holds; fails once timeout ms have passed. */
  public static <E extends Exception> void waitFor(long timeout, Predicate<E> predicate)
      throws E, InterruptedException {
    // Unlike HBase's Waiter, the timeout is not scaled by a configured ratio.
    long deadline = System.currentTimeMillis() + timeout;
    while (!predicate.evaluate()) {
      Assert.assertTrue("Waited " + timeout + " ms in vain", System.currentTimeMillis() < deadline);
      Thread.sleep(100);
    }
  }
}
