// Stand-in for the cluster's connection factory: connects to the cluster in this JVM that the
// configuration's cluster key names.
package org.apache.hadoop.hbase.client;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.MiniHBaseCluster;

public final class ConnectionFactory {
  private ConnectionFactory() {
  }

  public static Connection createConnection(Configuration conf) throws IOException {
    return new Connection(MiniHBaseCluster.find(conf));
  }
}
