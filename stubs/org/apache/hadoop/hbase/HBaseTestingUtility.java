// Stand-in for the cluster's test utility: starts the stand-in cluster in this JVM, with its dirs
// under target/test-data/<random>/.
package org.apache.hadoop.hbase;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class HBaseTestingUtility {
  private final Configuration conf;
  private final File dataTestDir =
      new File("target/test-data/" + UUID.randomUUID()).getAbsoluteFile();
  private MiniZooKeeperCluster zkCluster;
  /** The stand-in stores on the local file system, so there is no DFS cluster to hand on. */
  private Object dfsCluster;
  private MiniHBaseCluster cluster;
  private Connection connection;

  public HBaseTestingUtility() {
    this(HBaseConfiguration.create());
  }

  public HBaseTestingUtility(Configuration conf) {
    this.conf = conf;
  }

  public Configuration getConfiguration() {
    return conf;
  }

  public MiniZooKeeperCluster startMiniZKCluster() {
    setZkCluster(new MiniZooKeeperCluster());
    return zkCluster;
  }

  public MiniZooKeeperCluster getZkCluster() {
    return zkCluster;
  }

  public void setZkCluster(MiniZooKeeperCluster zkCluster) {
    this.zkCluster = zkCluster;
    conf.set("hbase.zookeeper.quorum", "localhost");
    conf.setInt("hbase.zookeeper.property.clientPort", zkCluster.getClientPort());
  }

  public Object getDFSCluster() {
    return dfsCluster;
  }

  /**
   * requireDown is ignored here; the library's version refuses to replace a DFS cluster that is
   * still up when it is true.
   */
  public void setDFSCluster(Object dfsCluster, boolean requireDown) {
    this.dfsCluster = dfsCluster;
  }

  public MiniHBaseCluster startMiniCluster() throws Exception {
    return startMiniCluster(1);
  }

  /** The stand-in cluster has one region server, whatever the count asked for. */
  public MiniHBaseCluster startMiniCluster(int numRegionServers) throws Exception {
    if (zkCluster == null) {
      startMiniZKCluster();
    }
    Path dir = getDataTestDirOnTestFS();
    conf.set("hbase.rootdir", new Path(dir, "hbase").toString());
    conf.set("hbase.cold.rootdir", new Path(dir, "cold").toString());
    conf.set(FileOutputFormat.OUTDIR, new Path(dir, "mapred-output").toString());
    conf.set("hadoop.tmp.dir", new File(dataTestDir, "tmp").getPath());
    cluster = new MiniHBaseCluster(conf);
    return cluster;
  }

  /**
   * Unlike the library, which also closes the shared connection and stops the ZooKeeper cluster it
   * started, this drops the connection without closing it and leaves zkCluster set, so a later
   * startMiniCluster reuses it.
   */
  public void shutdownMiniCluster() {
    cluster.shutdown();
    cluster = null;
    connection = null;
    FileUtil.fullyDelete(dataTestDir);
  }

  public Path getDataTestDirOnTestFS() {
    return new Path(dataTestDir.toURI());
  }

  public Path getDataTestDirOnTestFS(String subdirName) {
    return new Path(getDataTestDirOnTestFS(), subdirName);
  }

  public String getClusterKey() {
    return MiniHBaseCluster.getClusterKey(conf);
  }

  public <E extends Exception> void waitFor(long timeout, Waiter.Predicate<E> predicate)
      throws E, InterruptedException {
    Waiter.waitFor(timeout, predicate);
  }

  public MiniHBaseCluster getMiniHBaseCluster() {
    return cluster;
  }

  public MiniHBaseCluster getHBaseCluster() {
    return cluster;
  }

  public Connection getConnection() throws IOException {
    if (connection == null) {
      connection = ConnectionFactory.createConnection(conf);
    }
    return connection;
  }

  public Admin getAdmin() throws IOException {
    return getConnection().getAdmin();
  }

  public Path getDefaultRootDirPath() {
    return HBaseFileSystemWrapper.getInstance().getHotRootDir(conf);
  }

  /**
   * The library disables the table before deleting it; this stub only calls deleteTable.
   */
  public void deleteTable(TableName name) throws IOException {
    getAdmin().deleteTable(name);
  }

  public void flush(TableName name) throws IOException {
    getAdmin().flush(name);
  }

  /** Every compaction of the stand-in is a major one. */
  public void compact(TableName name, boolean major) throws IOException {
    getAdmin().majorCompact(name);
  }

  public static int countRows(Table table) throws IOException {
    int rows = 0;
    try (ResultScanner scanner = table.getScanner(new Scan())) {
      while (scanner.next() != null) {
        rows++;
      }
    }
    return rows;
  }

  public static TableDescriptorBuilder testCreateTable(TableName name, String coldBoundary,
      byte[] family) {
    return TableDescriptorBuilder.newBuilder(name).setColumnFamily(
      ColumnFamilyDescriptorBuilder.newBuilder(family).setColdBoundary(coldBoundary).build());
  }

  /** Modifies the table; the stand-in's modification is done when the call returns. */
  public static void modifyTableSync(Admin admin, TableDescriptor desc) throws IOException {
    admin.modifyTable(desc);
  }
}
