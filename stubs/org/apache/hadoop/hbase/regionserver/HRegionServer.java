// Stand-in for the cluster's region server: the cluster's one server, which holds the compaction
// switch.
package org.apache.hadoop.hbase.regionserver;

import org.apache.hadoop.hbase.ServerName;

public class HRegionServer {
  private final ServerName serverName =
      new ServerName("localhost,16020," + System.currentTimeMillis());
  private volatile boolean compactionsEnabled = true;

  public ServerName getServerName() {
    return serverName;
  }

  public boolean isCompactionsEnabled() {
    return compactionsEnabled;
  }

  public void setCompactionsEnabled(boolean compactionsEnabled) {
    this.compactionsEnabled = compactionsEnabled;
  }
}
