// Stand-in for the cluster's test provider: the clusters share the file system of the sink.
package org.apache.hadoop.hbase.replication.regionserver;

import org.apache.hadoop.conf.Configuration;

public class TestSourceFSConfigurationProvider implements SourceFSConfigurationProvider {
  @Override
  public Configuration getConf(Configuration sinkConf, String replicationClusterId) {
    return sinkConf;
  }
}
