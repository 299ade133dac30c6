// Stand-in for the cluster's replication source: a queue of entries for one peer, shipped in FIFO
// batches on the source's own thread through the peer's endpoint.
package org.apache.hadoop.hbase.replication.regionserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.replication.ReplicationEndpoint;
import org.apache.hadoop.hbase.replication.ReplicationEndpoint.Entry;
import org.apache.hadoop.hbase.replication.ReplicationPeerConfig;
import org.apache.hadoop.util.ReflectionUtils;

public class ReplicationSource {
  private final ReplicationPeerConfig peerConfig;
  private final ReplicationEndpoint endpoint;
  private final MetricsSource metrics = new MetricsSource();
  private final List<Entry> queue = new ArrayList<>();
  private final Thread shipper;
  private volatile boolean running = true;

  public ReplicationSource(Configuration conf, String peerId, ReplicationPeerConfig peerConfig)
      throws IOException {
    this.peerConfig = peerConfig;
    try {
      endpoint = (ReplicationEndpoint) ReflectionUtils.newInstance(
        conf.getClassByName(peerConfig.getReplicationEndpointImpl()), conf);
    } catch (ClassNotFoundException e) {
      throw new IOException(e);
    }
    endpoint.init(new ReplicationEndpoint.Context(conf, peerConfig));
    shipper = new Thread(this::ship, "replication-source-" + peerId);
    shipper.setDaemon(true);
    shipper.start();
  }

  public ReplicationPeerConfig getPeerConfig() {
    return peerConfig;
  }

  public MetricsSource getSourceMetrics() {
    return metrics;
  }

  public synchronized void enqueue(Entry entry) {
    queue.add(entry);
    metrics.refreshQueue(queue);
  }

  /**
   * Ships what is queued, batch by batch. A shipped batch leaves the queue, and the queue figures
   * are taken before the shipped counts grow; a failed one is counted and tried again.
   */
  private void ship() {
    try {
      while (running) {
        List<Entry> batch;
        synchronized (this) {
          // The whole queue ships as one batch, while HBase caps a batch by entry count and by
          // size.
          batch = new ArrayList<>(queue);
        }
        if (batch.isEmpty()) {
          Thread.sleep(100);
        } else if (endpoint.replicate(new ReplicationEndpoint.ReplicateContext(batch))) {
          synchronized (this) {
            queue.subList(0, batch.size()).clear();
            metrics.refreshQueue(queue);
          }
          metrics.shipped(batch);
        } else {
          metrics.incrFailedReplicationAttempts();
          // The wait after a failure is fixed, while HBase waits longer after each failed attempt.
          Thread.sleep(100);
        }
      }
    } catch (InterruptedException e) {
      // terminated
    }
  }

  public void terminate() {
    running = false;
    shipper.interrupt();
  }
}
