// Stand-in for the cluster's replication peer config: the peer's cluster key and the class of the
// endpoint that ships to it.
package org.apache.hadoop.hbase.replication;

public class ReplicationPeerConfig {
  private final String clusterKey;
  private final String replicationEndpointImpl;

  ReplicationPeerConfig(String clusterKey, String replicationEndpointImpl) {
    this.clusterKey = clusterKey;
    this.replicationEndpointImpl = replicationEndpointImpl;
  }

  public static ReplicationPeerConfigBuilder newBuilder() {
    return new ReplicationPeerConfigBuilder();
  }

  public String getClusterKey() {
    return clusterKey;
  }

  public String getReplicationEndpointImpl() {
    return replicationEndpointImpl;
  }
}
