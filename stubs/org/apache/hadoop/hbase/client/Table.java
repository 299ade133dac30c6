// Stand-in for the cluster's table client: writes go to the region holding the row, scans read the
// online regions that their range touches, in key order. Writes to a table with replication on are
// queued for each peer: a put as one entry, the files of a bulk load as one entry when bulk loads
// are replicated.
package org.apache.hadoop.hbase.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.MiniHBaseCluster;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.HStoreFile;
import org.apache.hadoop.hbase.replication.ReplicationEndpoint;
import org.apache.hadoop.hbase.replication.regionserver.ReplicationSourceManager;

public class Table implements Closeable {
  private final MiniHBaseCluster cluster;
  private final TableName name;

  Table(MiniHBaseCluster cluster, TableName name) {
    this.cluster = cluster;
    this.name = name;
  }

  public TableName getName() {
    return name;
  }

  public void put(Put put) throws IOException {
    put(Collections.singletonList(put));
  }

  public void put(List<Put> puts) throws IOException {
    boolean replicated = isReplicated();
    for (Put put : puts) {
      cluster.getRegion(name, put.getRow()).put(put);
      if (replicated) {
        getReplicationManager()
            .enqueue(new ReplicationEndpoint.Entry(name, put, Collections.emptyList()));
      }
    }
  }

  /** Moves each store file into its family's store, in the region of its first row, as hot. */
  public void bulkLoad(Map<byte[], List<Path>> familyFiles) throws IOException {
    Configuration conf = cluster.getConfiguration();
    List<Path> loaded = new ArrayList<>();
    for (Map.Entry<byte[], List<Path>> family : familyFiles.entrySet()) {
      for (Path file : family.getValue()) {
        List<Cell> cells = HStoreFile.readCells(file.getFileSystem(conf), file);
        if (!cells.isEmpty()) {
          loaded.add(cluster.getRegion(name, cells.get(0).getRow())
              .bulkLoadHFile(family.getKey(), file));
        }
      }
    }
    if (isReplicated() && conf.getBoolean("hbase.replication.bulkload.enabled", false)) {
      getReplicationManager().enqueue(new ReplicationEndpoint.Entry(name, null, loaded));
    }
  }

  private boolean isReplicated() throws IOException {
    return Arrays.stream(cluster.getTable(name).getDescriptor().getColumnFamilies())
        .anyMatch(family -> family.getScope() != 0);
  }

  private ReplicationSourceManager getReplicationManager() {
    return cluster.getRegionServer(0).getReplicationSourceService().getReplicationManager();
  }

  /**
   * All matching rows are collected before the scanner is returned. HBase's scanner fetches rows
   * in batches as next() is called.
   */
  public ResultScanner getScanner(Scan scan) throws IOException {
    List<HRegion> regions = cluster.getRegions(name);
    if (scan.isReversed()) {
      Collections.reverse(regions);
    }
    List<Result> results = new ArrayList<>();
    for (HRegion region : regions) {
      if (scan.overlaps(region.getRegionInfo().getStartKey(), region.getRegionInfo().getEndKey())) {
        results.addAll(region.scan(scan));
      }
    }
    return new ResultScanner(results.iterator());
  }

  @Override
  public void close() {
  }
}
