// Stand-in for the cluster's region server: the cluster's one server, which holds the compaction
// switch and the replication sources.
package org.apache.hadoop.hbase.regionserver;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.ServerName;

public class HRegionServer {
  private final ServerName serverName =
      new ServerName("localhost,16020," + System.currentTimeMillis());
  private final ReplicationSourceService replicationSourceService;
  private volatile boolean compactionsEnabled = true;

  public HRegionServer(Configuration conf) {
    this.replicationSourceService = new ReplicationSourceService(conf);
  }

  public ServerName getServerName() {
    return serverName;
  }

  public ReplicationSourceService getReplicationSourceService() {
    return replicationSourceService;
  }

  public boolean isCompactionsEnabled() {
    return compactionsEnabled;
  }

  public void setCompactionsEnabled(boolean compactionsEnabled) {
    this.compactionsEnabled = compactionsEnabled;
  }
}
