// Stand-in for the cluster's replication source manager: one source per peer, each queued every
// entry.
package org.apache.hadoop.hbase.replication.regionserver;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.replication.ReplicationEndpoint.Entry;
import org.apache.hadoop.hbase.replication.ReplicationPeerConfig;

public class ReplicationSourceManager {
  private final Configuration conf;
  private final Map<String, ReplicationSource> sources = new ConcurrentHashMap<>();

  public ReplicationSourceManager(Configuration conf) {
    this.conf = conf;
  }

  public void addSource(String peerId, ReplicationPeerConfig peerConfig) throws IOException {
    sources.put(peerId, new ReplicationSource(conf, peerId, peerConfig));
  }

  public ReplicationSource getSource(String peerId) {
    return sources.get(peerId);
  }

  public Collection<ReplicationSource> getSources() {
    return sources.values();
  }

  /**
   * Hands the entry to every peer's source, whereas HBase sources read the region server's WAL
   * files themselves.
   */
  public void enqueue(Entry entry) {
    for (ReplicationSource source : sources.values()) {
      source.enqueue(entry);
    }
  }

  public void terminate() {
    for (ReplicationSource source : sources.values()) {
      source.terminate();
    }
  }
}
