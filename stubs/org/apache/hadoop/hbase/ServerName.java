// Stand-in for the cluster's server name.
package org.apache.hadoop.hbase;

/**
 * Unlike HBase's ServerName, equality is identity.
 */
public final class ServerName {
  private final String serverName;

  public ServerName(String serverName) {
    this.serverName = serverName;
  }

  public String getServerName() {
    return serverName;
  }
}
