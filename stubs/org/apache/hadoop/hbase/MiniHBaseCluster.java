// Stand-in for the mini cluster: a master and one region server in this JVM, storing on the local
// file system. It is registered under its cluster key, so that a connection made from any copy of
// its configuration finds it.
package org.apache.hadoop.hbase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.HRegionServer;
import org.apache.hadoop.hbase.util.Bytes;

public class MiniHBaseCluster {
  private static final Map<String, MiniHBaseCluster> CLUSTERS = new ConcurrentHashMap<>();

  private final Configuration conf;
  private final HRegionServer regionServer;
  private final Map<TableName, TableState> tables = new ConcurrentHashMap<>();

  /** A table's descriptor, all its regions (offline split parents too) and the open ones. */
  public static class TableState {
    private TableDescriptor descriptor;
    private final List<HRegionInfo> regions = new ArrayList<>();
    private final List<HRegion> online = new CopyOnWriteArrayList<>();

    public TableState(TableDescriptor descriptor) {
      this.descriptor = descriptor;
    }

    public TableDescriptor getDescriptor() {
      return descriptor;
    }

    public void setDescriptor(TableDescriptor descriptor) {
      this.descriptor = descriptor;
    }

    public List<HRegionInfo> getRegions() {
      return regions;
    }

    public List<HRegion> getOnline() {
      return online;
    }
  }

  public MiniHBaseCluster(Configuration conf) {
    this.conf = conf;
    this.regionServer = new HRegionServer(conf);
    HBaseFileSystemWrapper.getInstance().initialize(conf);
    CLUSTERS.put(getClusterKey(conf), this);
  }

  /** quorum:clientPort:znodeParent */
  public static String getClusterKey(Configuration conf) {
    return conf.get("hbase.zookeeper.quorum") + ":"
        + conf.get("hbase.zookeeper.property.clientPort") + ":"
        + conf.get("zookeeper.znode.parent", "/hbase");
  }

  public static MiniHBaseCluster find(Configuration conf) throws IOException {
    MiniHBaseCluster cluster = CLUSTERS.get(getClusterKey(conf));
    if (cluster == null) {
      throw new IOException("No cluster runs at " + getClusterKey(conf));
    }
    return cluster;
  }

  public Configuration getConfiguration() {
    return conf;
  }

  /** The stand-in runs one region server, whatever the index. */
  public HRegionServer getRegionServer(int index) {
    return regionServer;
  }

  public Map<TableName, TableState> getTables() {
    return tables;
  }

  public TableState getTable(TableName name) throws IOException {
    TableState state = tables.get(name);
    if (state == null) {
      throw new IOException("Table not found: " + name);
    }
    return state;
  }

  /** The table's open regions in key order; none for a disabled or unknown table. */
  public List<HRegion> getRegions(TableName name) {
    TableState state = tables.get(name);
    return state == null ? new ArrayList<>() : new ArrayList<>(state.online);
  }

  public HRegion getRegion(TableName name, byte[] row) throws IOException {
    for (HRegion region : getRegions(name)) {
      if (region.getRegionInfo().containsRow(row)) {
        return region;
      }
    }
    throw new IOException("No open region of " + name + " holds row " + Bytes.toString(row));
  }

  /** Opens every region of the table but the split parents, reloading their files from disk. */
  public void openRegions(TableState state) throws IOException {
    state.regions.sort((a, b) -> Bytes.compareTo(a.getStartKey(), b.getStartKey()));
    for (HRegionInfo regionInfo : state.regions) {
      if (!regionInfo.isSplit()) {
        state.online.add(new HRegion(conf, regionInfo, state.descriptor));
      }
    }
  }

  public void closeRegions(TableState state) throws IOException {
    for (HRegion region : state.online) {
      region.close();
    }
    state.online.clear();
  }

  /**
   * Unlike HBase's MiniHBaseCluster, no master or region server is stopped here; only replication
   * ends and the cluster key is unregistered.
   */
  public void shutdown() {
    regionServer.getReplicationSourceService().getReplicationManager().terminate();
    CLUSTERS.remove(getClusterKey(conf));
  }
}
