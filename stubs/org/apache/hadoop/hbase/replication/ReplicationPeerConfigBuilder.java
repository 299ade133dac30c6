// Stand-in for the cluster's replication peer config builder.
package org.apache.hadoop.hbase.replication;

/**
 * A concrete class here, whereas in HBase this builder is an interface.
 */
public class ReplicationPeerConfigBuilder {
  private String clusterKey;
  private String replicationEndpointImpl;

  ReplicationPeerConfigBuilder() {
  }

  public ReplicationPeerConfigBuilder setClusterKey(String clusterKey) {
    this.clusterKey = clusterKey;
    return this;
  }

  public ReplicationPeerConfigBuilder setReplicationEndpointImpl(String replicationEndpointImpl) {
    this.replicationEndpointImpl = replicationEndpointImpl;
    return this;
  }

  public ReplicationPeerConfig build() {
    return new ReplicationPeerConfig(clusterKey, replicationEndpointImpl);
  }
}
