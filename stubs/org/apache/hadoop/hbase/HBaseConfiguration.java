// Stand-in for the cluster's configuration factory.
package org.apache.hadoop.hbase;

import org.apache.hadoop.conf.Configuration;

public final class HBaseConfiguration {
  private HBaseConfiguration() {
  }

  public static Configuration create() {
    return new Configuration();
  }

  public static Configuration create(Configuration conf) {
    return new Configuration(conf);
  }
}
