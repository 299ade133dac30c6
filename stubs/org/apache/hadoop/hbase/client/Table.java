// Stand-in for the cluster's table client: writes go to the region holding the row, scans read the
// online regions in key order.
package org.apache.hadoop.hbase.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hbase.MiniHBaseCluster;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.regionserver.HRegion;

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
    for (Put put : puts) {
      cluster.getRegion(name, put.getRow()).put(put);
    }
  }

  public ResultScanner getScanner(Scan scan) throws IOException {
    List<HRegion> regions = cluster.getRegions(name);
    if (scan.isReversed()) {
      Collections.reverse(regions);
    }
    List<Result> results = new ArrayList<>();
    for (HRegion region : regions) {
      results.addAll(region.scan(scan));
    }
    return new ResultScanner(results.iterator());
  }

  @Override
  public void close() {
  }
}
