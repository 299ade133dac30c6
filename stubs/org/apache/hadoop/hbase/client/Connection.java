// Stand-in for the cluster's connection: a handle on a cluster in this JVM.
package org.apache.hadoop.hbase.client;

import java.io.Closeable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.MiniHBaseCluster;
import org.apache.hadoop.hbase.TableName;

public class Connection implements Closeable {
  private final MiniHBaseCluster cluster;

  Connection(MiniHBaseCluster cluster) {
    this.cluster = cluster;
  }

  MiniHBaseCluster getCluster() {
    return cluster;
  }

  /** The configuration of the cluster this connection reaches. */
  public Configuration getConfiguration() {
    return cluster.getConfiguration();
  }

  public Table getTable(TableName tableName) {
    return new Table(cluster, tableName);
  }

  public Admin getAdmin() {
    return new Admin(this);
  }

  @Override
  public void close() {
  }
}
