// Stand-in for the cluster's admin client, doing the master's work on the cluster in this JVM.
package org.apache.hadoop.hbase.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.MiniHBaseCluster;
import org.apache.hadoop.hbase.MiniHBaseCluster.TableState;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hadoop.hbase.io.HFileLink;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.HRegionServer;
import org.apache.hadoop.hbase.regionserver.HStoreFile;
import org.apache.hadoop.hbase.regionserver.StoreFileInfo;
import org.apache.hadoop.hbase.replication.ReplicationPeerConfig;
import org.apache.hadoop.hbase.replication.regionserver.ReplicationSource;
import org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos.FamilyFiles;
import org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos.SnapshotDescription;
import org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos.SnapshotRegionManifest;
import org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos.StoreFile;
import org.apache.hadoop.hbase.snapshot.SnapshotDescriptionUtils;
import org.apache.hadoop.hbase.snapshot.SnapshotManifest;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.FSTableDescriptors;
import org.apache.hadoop.io.IOUtils;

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
    // Putting the state replaces any table already registered under this name; HBase instead
    // throws TableExistsException when the table exists.
    cluster.getTables().put(name, state);
    writeDescriptor(desc);
    enableTable(name);
  }

  public boolean tableExists(TableName name) {
    return cluster.getTables().containsKey(name);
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
    // No check that the table is disabled: enabling an enabled table opens its regions a second
    // time and adds them to the online list again, where HBase throws TableNotDisabledException.
    cluster.openRegions(cluster.getTable(name));
  }

  public void disableTable(TableName name) throws IOException {
    // Disabling an already disabled table just closes nothing here, whereas HBase throws
    // TableNotEnabledException.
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
    // The stub closes the regions itself, so an enabled table is deleted too; HBase requires the
    // table to be disabled first and throws TableNotDisabledException otherwise.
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
    // The compaction runs before this method returns, unlike HBase, where majorCompact only queues
    // the request and returns at once.
    if (cluster.getRegionServer(0).isCompactionsEnabled()) {
      for (HRegion region : cluster.getRegions(name)) {
        region.compact(family, scope);
      }
    }
  }

  public Collection<ServerName> getRegionServers() {
    return Collections.singletonList(cluster.getRegionServer(0).getServerName());
  }

  /** Switches compactions on or off on the named servers. */
  public void compactionSwitch(boolean switchState, List<String> serverNames) {
    HRegionServer server = cluster.getRegionServer(0);
    // An empty list switches no server here, while in HBase an empty list applies the switch to
    // every region server; HBase also returns the previous states, which this stub does not.
    if (serverNames.contains(server.getServerName().getServerName())) {
      server.setCompactionsEnabled(switchState);
    }
  }

  /**
   * Splits the region that holds splitRow. The parent goes offline as a split parent and keeps its
   * files; each of them gives the daughters, at its own temperature, a link in the one daughter
   * that holds all its rows, else a reference to its half in each daughter.
   */
  public void split(TableName name, byte[] splitRow) throws IOException {
    // The whole split, daughters opened included, completes before returning, unlike HBase, where
    // the split request runs in the background.
    TableState state = cluster.getTable(name);
    if (!state.getDescriptor().isSplitEnabled()) {
      throw new IOException("Splitting is disabled for " + name);
    }
    HRegionInfo parent = cluster.getRegion(name, splitRow).getRegionInfo();
    cluster.closeRegions(state);
    HRegionInfo[] daughters = { new HRegionInfo(name, parent.getStartKey(), splitRow),
        new HRegionInfo(name, splitRow, parent.getEndKey()) };
    String table = name.getNameAsString();
    for (ColumnFamilyDescriptor family : state.getDescriptor().getColumnFamilies()) {
      String familyName = family.getNameAsString();
      for (boolean cold : new boolean[] { false, true }) {
        Path dir = HFileLink.getStoreDir(conf, cold, false, table, parent.getEncodedName(),
          familyName);
        FileSystem fs = dir.getFileSystem(conf);
        for (FileStatus file : CommonFSUtils.listStatus(fs, dir)) {
          List<Cell> cells = new HStoreFile(conf, file.getPath()).read();
          if (cells.isEmpty()) {
            continue;
          }
          boolean bottomOnly = Bytes.compareTo(cells.get(cells.size() - 1).getRow(), splitRow) < 0;
          boolean topOnly = Bytes.compareTo(cells.get(0).getRow(), splitRow) >= 0;
          String fileName = file.getPath().getName();
          for (HRegionInfo daughter : daughters) {
            boolean top = daughter == daughters[1];
            Path daughterDir = HFileLink.getStoreDir(conf, cold, false, table,
              daughter.getEncodedName(), familyName);
            if (!bottomOnly && !topOnly) {
              HStoreFile.writeReference(fs,
                new Path(daughterDir, fileName + "." + parent.getEncodedName()), top, splitRow);
            } else if (topOnly == top) {
              fs.create(new Path(daughterDir, HFileLink.createHFileLinkName(table,
                parent.getEncodedName(), fileName))).close();
            }
          }
        }
      }
    }
    parent.setSplit(true);
    state.getRegions().addAll(Arrays.asList(daughters));
    cluster.openRegions(state);
  }

  private Path getSnapshotDir(byte[] snapshotName) {
    return new Path(SnapshotDescriptionUtils.getSnapshotsDir(
      HBaseFileSystemWrapper.getInstance().getHotRootDir(conf)), Bytes.toString(snapshotName));
  }

  /**
   * Flushes the table and records every region, split parents too, with, per family, each file's
   * name, temperature, the size of the file behind it and, for a reference, its content.
   */
  public void snapshot(byte[] snapshotName, TableName name) throws IOException {
    flush(name);
    TableState state = cluster.getTable(name);
    String table = name.getNameAsString();
    ArrayList<SnapshotRegionManifest> regions = new ArrayList<>();
    for (HRegionInfo region : state.getRegions()) {
      List<FamilyFiles> families = new ArrayList<>();
      for (ColumnFamilyDescriptor family : state.getDescriptor().getColumnFamilies()) {
        String familyName = family.getNameAsString();
        List<StoreFile> files = new ArrayList<>();
        for (boolean cold : new boolean[] { false, true }) {
          Path dir = HFileLink.getStoreDir(conf, cold, false, table, region.getEncodedName(),
            familyName);
          FileSystem fs = dir.getFileSystem(conf);
          for (FileStatus file : CommonFSUtils.listStatus(fs, dir)) {
            String fileName = file.getPath().getName();
            Path behind = HFileLink.resolveTarget(conf, table, region.getEncodedName(), familyName,
              fileName);
            byte[] reference = null;
            if (StoreFileInfo.isReference(fileName)) {
              try (FSDataInputStream in = fs.open(file.getPath())) {
                reference = IOUtils.readFullyToByteArray(in);
              }
            }
            files.add(new StoreFile(fileName, cold, fs.getFileStatus(behind).getLen(), reference));
          }
        }
        families.add(new FamilyFiles(familyName, files));
      }
      regions.add(new SnapshotRegionManifest(region, families));
    }
    Path dir = getSnapshotDir(snapshotName);
    FileSystem fs = dir.getFileSystem(conf);
    CommonFSUtils.writeObject(fs, new Path(dir, SnapshotDescriptionUtils.SNAPSHOTINFO_FILE),
      new SnapshotDescription(Bytes.toString(snapshotName), name));
    CommonFSUtils.writeObject(fs, new Path(dir, SnapshotManifest.DATA_MANIFEST_NAME), regions);
  }

  /**
   * Restores a disabled table to a snapshot's regions, split parents staying offline. Per region
   * and family, a listed file that the store holds stays; a missing store file comes back as a
   * link to it, a missing reference to a store file as a reference through a link to the parent's
   * file, and any other missing file under its own name. Unlisted files and regions are archived.
   */
  public void restoreSnapshot(byte[] snapshotName) throws IOException {
    // Nothing checks that the table is disabled, and no regions are opened or closed here; HBase
    // refuses to restore an enabled table.
    SnapshotManifest manifest = SnapshotManifest.open(conf,
      HBaseFileSystemWrapper.getInstance().getHotRootDir(conf), Bytes.toString(snapshotName));
    TableName name = manifest.getSnapshotDescription().getTable();
    TableState state = cluster.getTable(name);
    String table = name.getNameAsString();
    Set<String> restored = manifest.getRegionManifests().stream()
        .map(region -> region.getRegionInfo().getEncodedName()).collect(Collectors.toSet());
    for (HRegionInfo region : state.getRegions()) {
      if (!restored.contains(region.getEncodedName())) {
        for (ColumnFamilyDescriptor family : state.getDescriptor().getColumnFamilies()) {
          archiveUnlisted(table, region.getEncodedName(), family.getNameAsString(),
            Collections.emptySet());
        }
      }
    }
    state.getRegions().clear();
    for (SnapshotRegionManifest region : manifest.getRegionManifests()) {
      String regionName = region.getRegionInfo().getEncodedName();
      state.getRegions().add(region.getRegionInfo());
      for (FamilyFiles family : region.getFamilyFilesList()) {
        Set<String> held = archiveUnlisted(table, regionName, family.getFamilyName(),
          family.getStoreFilesList().stream().map(StoreFile::getName).collect(Collectors.toSet()));
        for (StoreFile file : family.getStoreFilesList()) {
          if (held.contains(file.getName())) {
            continue;
          }
          Path dir = HFileLink.getStoreDir(conf, file.isCold(), false, table, regionName,
            family.getFamilyName());
          try (FSDataOutputStream out = dir.getFileSystem(conf)
              .create(new Path(dir, getRestoredName(table, regionName, file.getName())))) {
            if (file.getReference() != null) {
              out.write(file.getReference());
            }
          }
        }
      }
    }
  }

  /** Archives the files of a store, hot and cold, that are not listed; returns the names kept. */
  private Set<String> archiveUnlisted(String table, String region, String family,
      Set<String> listed) throws IOException {
    Set<String> held = new HashSet<>();
    for (boolean cold : new boolean[] { false, true }) {
      Path dir = HFileLink.getStoreDir(conf, cold, false, table, region, family);
      for (FileStatus file : CommonFSUtils.listStatus(dir.getFileSystem(conf), dir)) {
        if (listed.contains(file.getPath().getName())) {
          held.add(file.getPath().getName());
        } else {
          HFileLink.archive(conf, file.getPath(), cold);
        }
      }
    }
    return held;
  }

  private static String getRestoredName(String table, String region, String fileName) {
    Matcher reference = StoreFileInfo.REFERENCE.matcher(fileName);
    if (StoreFileInfo.isHFile(fileName)) {
      return HFileLink.createHFileLinkName(table, region, fileName);
    }
    if (reference.matches() && StoreFileInfo.isHFile(reference.group(1))) {
      return HFileLink.createHFileLinkName(table, reference.group(2), fileName);
    }
    return fileName;
  }

  public void deleteSnapshot(byte[] snapshotName) throws IOException {
    Path dir = getSnapshotDir(snapshotName);
    dir.getFileSystem(conf).delete(dir, true);
  }

  public List<SnapshotDescription> listSnapshots(Pattern pattern) throws IOException {
    Path snapshotsDir = SnapshotDescriptionUtils.getSnapshotsDir(
      HBaseFileSystemWrapper.getInstance().getHotRootDir(conf));
    FileSystem fs = snapshotsDir.getFileSystem(conf);
    List<SnapshotDescription> snapshots = new ArrayList<>();
    for (FileStatus dir : CommonFSUtils.listStatus(fs, snapshotsDir)) {
      if (pattern.matcher(dir.getPath().getName()).matches()) {
        snapshots.add(SnapshotDescriptionUtils.readSnapshotInfo(fs, dir.getPath()));
      }
    }
    return snapshots;
  }

  /** Turns replication on for every family and creates the table on each peer that lacks it. */
  public void enableTableReplication(TableName name) throws IOException {
    TableDescriptorBuilder builder = TableDescriptorBuilder.newBuilder(getDescriptor(name));
    for (ColumnFamilyDescriptor family : getDescriptor(name).getColumnFamilies()) {
      builder.modifyColumnFamily(ColumnFamilyDescriptorBuilder.newBuilder(family).setScope(1)
          .build());
    }
    TableDescriptor desc = builder.build();
    modifyTable(desc);
    for (ReplicationSource source : cluster.getRegionServer(0).getReplicationSourceService()
        .getReplicationManager().getSources()) {
      try (Connection peer = ConnectionFactory.createConnection(
          HBaseConfiguration.createClusterConf(conf, source.getPeerConfig().getClusterKey()))) {
        if (!peer.getAdmin().tableExists(name)) {
          peer.getAdmin().createTable(desc);
        }
      }
    }
  }

  /** Starts, on the region server, a replication source that ships to the peer. */
  public void addReplicationPeer(String peerId, ReplicationPeerConfig peerConfig)
      throws IOException {
    cluster.getRegionServer(0).getReplicationSourceService().getReplicationManager()
        .addSource(peerId, peerConfig);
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
