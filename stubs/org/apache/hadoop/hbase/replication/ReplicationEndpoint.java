// Stand-in for the cluster's replication endpoint: what a replication source ships its queued
// entries through.
package org.apache.hadoop.hbase.replication;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;

public interface ReplicationEndpoint {
  void init(Context context) throws IOException;

  /** Ships a batch; false when it has to be tried again. */
  boolean replicate(ReplicateContext replicateContext);

  /** The source cluster's configuration and the peer's config. */
  class Context {
    private final Configuration configuration;
    private final ReplicationPeerConfig peerConfig;

    public Context(Configuration configuration, ReplicationPeerConfig peerConfig) {
      this.configuration = configuration;
      this.peerConfig = peerConfig;
    }

    public Configuration getConfiguration() {
      return configuration;
    }

    public ReplicationPeerConfig getPeerConfig() {
      return peerConfig;
    }
  }

  class ReplicateContext {
    private final List<Entry> entries;

    public ReplicateContext(List<Entry> entries) {
      this.entries = entries;
    }

    public List<Entry> getEntries() {
      return entries;
    }
  }

  /** One queued edit of a table: a put, or the store files of one bulk load. */
  class Entry {
    private final TableName table;
    private final Put put;
    private final List<Path> hfiles;
    /**
     * This is set when the entry is built, while HBase takes an entry's time from its WAL key's
     * write time.
     */
    private final long time = System.currentTimeMillis();

    public Entry(TableName table, Put put, List<Path> hfiles) {
      this.table = table;
      this.put = put;
      this.hfiles = hfiles;
    }

    public TableName getTable() {
      return table;
    }

    /** The put, or null for a bulk load. */
    public Put getPut() {
      return put;
    }

    public List<Path> getHFiles() {
      return hfiles;
    }

    /** When the entry was queued. */
    public long getTime() {
      return time;
    }
  }
}
