// Stand-in for the cluster's source file system configuration provider: it gives the
// configuration under which a sink reads the source cluster's bulk-loaded files.
package org.apache.hadoop.hbase.replication.regionserver;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

public interface SourceFSConfigurationProvider {
  Configuration getConf(Configuration sinkConf, String replicationClusterId) throws IOException;
}
