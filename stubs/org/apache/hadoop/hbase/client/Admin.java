// Stand-in for the cluster's admin client, doing the master's work on the cluster in this JVM.
package org.apache.hadoop.hbase.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.MiniHBaseCluster;
import org.apache.hadoop.hbase.MiniHBaseCluster.TableState;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.FSTableDescriptors;

public class Admin implements Closeable {
  private final Connection connection;
  private final MiniHBaseCluster cluster;
  private final Configuration conf;

  Admin(Connection connection) {
    this.connection = connection;
    this.cluster = connection.getCluster();
    this.conf = cluster.getConfiguration();
  }

  public Connection getConnection() {
    return connection;
  }

  public void createTable(TableDescriptor desc) throws IOException {
    createTable(desc, new byte[0][]);
  }

  /** Creates the table, enabled, with one region per range between the split keys. */
  public void createTable(TableDescriptor desc, byte[][] splitKeys) throws IOException {
    TableName name = desc.getTableName();
    TableState state = new TableState(desc);
    byte[] startKey = Bytes.EMPTY_BYTE_ARRAY;
    for (byte[] splitKey : splitKeys) {
      state.getRegions().add(new HRegionInfo(name, startKey, splitKey));
      startKey = splitKey;
    }
    state.getRegions().add(new HRegionInfo(name, startKey, Bytes.EMPTY_BYTE_ARRAY));
    cluster.getTables().put(name, state);
    writeDescriptor(desc);
    enableTable(name);
  }

  public TableDescriptor getDescriptor(TableName name) throws IOException {
    return cluster.getTable(name).getDescriptor();
  }

  /** Keeps the descriptor in the table dir, where tools working on disk read it. */
  private void writeDescriptor(TableDescriptor desc) throws IOException {
    Path tableDir = CommonFSUtils.getTableDir(
      HBaseFileSystemWrapper.getInstance().getHotRootDir(conf), desc.getTableName());
    FSTableDescriptors.createTableDescriptorForTableDirectory(tableDir.getFileSystem(conf),
      tableDir, desc);
  }

  public void enableTable(TableName name) throws IOException {
    cluster.openRegions(cluster.getTable(name));
  }

  public void disableTable(TableName name) throws IOException {
    cluster.closeRegions(cluster.getTable(name));
  }

  /** Stores the new descriptor; an enabled table's regions are reopened under it. */
  public void modifyTable(TableDescriptor desc) throws IOException {
    TableState state = cluster.getTable(desc.getTableName());
    state.setDescriptor(desc);
    writeDescriptor(desc);
    if (!state.getOnline().isEmpty()) {
      cluster.closeRegions(state);
      cluster.openRegions(state);
    }
  }

  public void deleteTable(TableName name) throws IOException {
    cluster.closeRegions(cluster.getTable(name));
    cluster.getTables().remove(name);
    HBaseFileSystemWrapper wrapper = HBaseFileSystemWrapper.getInstance();
    for (Path root : new Path[] { wrapper.getHotRootDir(conf), wrapper.getColdRootDir(conf) }) {
      Path tableDir = CommonFSUtils.getTableDir(root, name);
      tableDir.getFileSystem(conf).delete(tableDir, true);
    }
  }

  public void flush(TableName name) throws IOException {
    for (HRegion region : cluster.getRegions(name)) {
      region.flush();
    }
  }

  public void majorCompact(TableName name) throws IOException {
    majorCompact(name, null, CompactType.NORMAL, CompactionScopeType.ALL);
  }

  /**
   * Compacts the family's stores (all stores for a null family) of the table's open regions, in
   * the given scope; nothing while compactions are switched off.
   */
  public void majorCompact(TableName name, byte[] family, CompactType type,
      CompactionScopeType scope) throws IOException {
    if (cluster.getRegionServer(0).isCompactionsEnabled()) {
      for (HRegion region : cluster.getRegions(name)) {
        region.compact(family, scope);
      }
    }
  }

  /** The table's open regions. */
  public List<HRegionInfo> getTableRegions(TableName name) {
    return cluster.getRegions(name).stream().map(HRegion::getRegionInfo)
        .collect(Collectors.toList());
  }

  @Override
  public void close() {
  }
}
