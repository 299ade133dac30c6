// Stand-in for the mini coordination service: no server runs, it only holds the client port that
// makes each cluster key unique in this JVM.
package org.apache.hadoop.hbase.zookeeper;

import java.util.concurrent.atomic.AtomicInteger;

public class MiniZooKeeperCluster {
  private static final AtomicInteger NEXT_PORT = new AtomicInteger(21818);

  private final int clientPort = NEXT_PORT.getAndIncrement();

  public int getClientPort() {
    return clientPort;
  }
}
