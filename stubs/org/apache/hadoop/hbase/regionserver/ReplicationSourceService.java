// Stand-in for the region server's replication source service.
package org.apache.hadoop.hbase.regionserver;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.replication.regionserver.ReplicationSourceManager;

/**
 * A concrete class built from a configuration here, whereas in HBase ReplicationSourceService is
 * an interface.
 */
public class ReplicationSourceService {
  private final ReplicationSourceManager replicationManager;

  public ReplicationSourceService(Configuration conf) {
    this.replicationManager = new ReplicationSourceManager(conf);
  }

  public ReplicationSourceManager getReplicationManager() {
    return replicationManager;
  }
}
