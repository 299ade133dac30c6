// Stand-in for the cluster's configuration factory.
package org.apache.hadoop.hbase;

import org.apache.hadoop.conf.Configuration;

public final class HBaseConfiguration {
  private HBaseConfiguration() {
  }

  /**
   * Adds no hbase-default.xml or hbase-site.xml, unlike HBase's create().
   */
  public static Configuration create() {
    return new Configuration();
  }

  public static Configuration create(Configuration conf) {
    return new Configuration(conf);
  }

  /** A copy of conf that points at the cluster of the key quorum:clientPort:znodeParent. */
  public static Configuration createClusterConf(Configuration conf, String clusterKey) {
    String[] parts = clusterKey.split(":", 3);
    Configuration clusterConf = new Configuration(conf);
    clusterConf.set("hbase.zookeeper.quorum", parts[0]);
    clusterConf.set("hbase.zookeeper.property.clientPort", parts[1]);
    clusterConf.set("zookeeper.znode.parent", parts[2]);
    return clusterConf;
  }
}
