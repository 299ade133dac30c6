// Stand-in for the cluster's inter-cluster endpoint: it applies a batch on the peer cluster that
// the peer config's key names. Puts are written; bulk-loaded files are copied, read through the
// file system that the source FS provider configures, and bulk-loaded there.
package org.apache.hadoop.hbase.replication.regionserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.replication.ReplicationEndpoint;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBaseInterClusterReplicationEndpoint implements ReplicationEndpoint {
  private static final Logger LOG =
      LoggerFactory.getLogger(HBaseInterClusterReplicationEndpoint.class);

  private Context context;

  @Override
  public void init(Context context) throws IOException {
    this.context = context;
  }

  @Override
  public boolean replicate(ReplicateContext replicateContext) {
    Configuration conf = context.getConfiguration();
    // Each batch here opens its own client connection to the peer and writes through the table
    // API, whereas the HBase endpoint sends WAL entries by RPC to the peer's region servers, whose
    // replication sink applies them.
    try (Connection peer = ConnectionFactory.createConnection(
        HBaseConfiguration.createClusterConf(conf, context.getPeerConfig().getClusterKey()))) {
      long hfiles = 0;
      for (Entry entry : replicateContext.getEntries()) {
        Table table = peer.getTable(entry.getTable());
        if (entry.getPut() != null) {
          table.put(entry.getPut());
        } else {
          table.bulkLoad(copyToPeer(conf, peer.getConfiguration(), entry.getHFiles()));
          hfiles += entry.getHFiles().size();
        }
      }
      // Sink metrics grow on the source side here; in HBase they are kept by the sink on the
      // peer's region servers.
      new MetricsSink().applyBatch(replicateContext.getEntries().size(), hfiles);
      return true;
    } catch (IOException e) {
      LOG.warn("Replication to " + context.getPeerConfig().getClusterKey() + " failed", e);
      return false;
    }
  }

  /** Copies the files to a staging dir of the peer, grouped by family. */
  private static Map<byte[], List<Path>> copyToPeer(Configuration conf, Configuration peerConf,
      List<Path> hfiles) throws IOException {
    Class<?> provider = conf.getClass("hbase.replication.source.fs.conf.provider", null);
    Configuration sourceFsConf = provider == null ? conf
        : ((SourceFSConfigurationProvider) ReflectionUtils.newInstance(provider, conf))
            .getConf(conf, conf.get("hbase.replication.cluster.id"));
    Path staging = new Path(peerConf.get("hbase.rootdir"), "staging/" + UUID.randomUUID());
    Map<byte[], List<Path>> familyFiles = new TreeMap<>(Bytes.BYTES_COMPARATOR);
    for (Path hfile : hfiles) {
      String family = hfile.getParent().getName();
      Path copy = new Path(staging, family + "/" + hfile.getName());
      FileUtil.copy(hfile.getFileSystem(sourceFsConf), hfile, copy.getFileSystem(peerConf), copy,
        false, peerConf);
      familyFiles.computeIfAbsent(Bytes.toBytes(family), f -> new ArrayList<>()).add(copy);
    }
    return familyFiles;
  }
}
