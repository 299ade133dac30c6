/*
 * Runs CompactionTool on a single store of a mini-cluster table with hot/cold separation on, and
 * checks where the compacted files end up. Each test creates a table and writes two rows, flushing
 * after each. It counts files in the hot store directory and its cold counterpart before and after
 * the tool runs, then reopens the table to check the counts the store reports. assertScan compares
 * a hot-only scan with a full scan to show which rows sit in hot files. The parameter switches
 * between the tool's plain run and its -mapreduce run; the cluster, Admin and configuration are
 * shared by all tests, so each test needs its own table name.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.testclassification.HotColdSeparationTests;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.testclassification.RegionServerTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.HotColdUtils;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@Category({ RegionServerTests.class, MediumTests.class, HotColdSeparationTests.class })
@RunWith(Parameterized.class)
public class TestCompactionToolHotAndCold {
  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestCompactionToolHotAndCold.class);

  @Parameterized.Parameters
  public static Collection<Object[]> data() {
    // Each row holds one Boolean, which becomes the constructor's testScope, so every test runs
    // twice: true adds -mapreduce to the tool arguments and false leaves it out.
    Object[][] testScope = new Boolean[][] { { true }, { false } };
    return Arrays.asList(testScope);
  }

  public TestCompactionToolHotAndCold(boolean testScope) {
    this.testScope = testScope;
  }

  @Rule
  public TestName name = new TestName();

  private static HBaseTestingUtility testUtil;

  private static Configuration conf;

  // Set by each test from the mini cluster; only valid within the test that assigned it.
  private HRegion region;
  private static final byte[] qualifier = Bytes.toBytes("col");
  private static final byte[] COLUMN_FAMILY = Bytes.toBytes("cf");

  private static Path rootDir;

  private static Admin admin;

  // Built fresh in setUp for each test method and parameter value.
  private TableName tableName;

  private boolean testScope;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    conf = HBaseConfiguration.create();
    // Hot/cold separation must be on before the mini cluster starts, because the cluster and
    // CompactionTool both read this shared conf.
    conf.setBoolean("hbase.fs.hot.cold.enabled", true);
    // This flag is the behaviour under test in
    // testCompactionToolSkippingUnnecessaryColdFilesCompaction.
    conf.setBoolean("hbase.compaction.skip.unnecessary.cold.files.enabled", true);
    testUtil = new HBaseTestingUtility(conf);
    testUtil.startMiniCluster();
    admin = testUtil.getAdmin();
    rootDir = testUtil.getDefaultRootDirPath();
  }

  @Before
  public void setUp() throws Exception {
    String tableNameStr = name.getMethodName();
    // The parameterized method name ends in an index suffix such as "[1]", which is three
    // characters. Stripping it and appending the parameter turns
    // "testCompactionToolWithAllHotData[1]" into "testCompactionToolWithAllHotDatafalse". This
    // gives each run a distinct table on the shared cluster, where tables are never dropped.
    tableName = TableName.valueOf(tableNameStr.substring(0, tableNameStr.length() - 3) + testScope);
  }

  @AfterClass
  public static void afterClass() throws Exception {
    testUtil.shutdownMiniCluster();
  }

  @Test
  public void testCompactionToolWithAllHotData() throws Exception {
    // Created with "86400", the one-day cold boundary also used in the boundary-change test. The
    // assertions below show that the compacted output stays hot with this setting.
    TableDescriptorBuilder tableDescriptorBuilder = HBaseTestingUtility.testCreateTable(tableName,
      "86400", COLUMN_FAMILY);
    admin.createTable(tableDescriptorBuilder.build());

    Table table = admin.getConnection().getTable(tableName);
    // first row.
    Put put = new Put("1".getBytes());
    put.addColumn(COLUMN_FAMILY, qualifier, "v1".getBytes());
    table.put(put);
    // Flushing after each put gives each row its own store file, so the tool has two files to
    // merge.
    admin.flush(tableName);
    // second row.
    put = new Put("2".getBytes());
    put.addColumn(COLUMN_FAMILY, qualifier, "v1".getBytes());
    table.put(put);
    admin.flush(tableName);

    region = testUtil.getMiniHBaseCluster().getRegions(tableName).get(0);
    HStore store = region.getStore(COLUMN_FAMILY);
    // Fresh flushes are written as hot files, so both files count as hot.
    Assert.assertEquals(2, store.getStoreHotfilesCount());
    Assert.assertEquals(0, store.getStoreColdfilesCount());
    Assert.assertEquals(2, store.getStorefilesCount());

    // Both rows sit in hot files, so the hot-only scan and the full scan each see 2 rows.
    assertScan(table, true, 2);
    assertScan(table, false, 2);

    Path tableDir = CommonFSUtils.getTableDir(rootDir, region.getRegionInfo().getTable());
    FileSystem fs = store.getFileSystem();
    // The store directory is assembled by hand as tableDir/encodedRegionName/family, and this is
    // the path CompactionTool is given.
    String storePath = tableDir + "/" + this.region.getRegionInfo().getEncodedName() + "/"
        + Bytes.toString(COLUMN_FAMILY);
    FileStatus[] regionDirFiles = fs.listStatus(new Path(storePath));
    Assert.assertEquals(2, regionDirFiles.length);

    {
      // Major compact and run compaction tool on store only.
      int result = ToolRunner.run(conf, new CompactionTool(),
          getToolArgs(testScope, storePath));
      Assert.assertEquals(0, result);

      // Waits for any flush or compaction still running in the region before the directories are
      // listed.
      region.waitForFlushesAndCompactions();

      regionDirFiles = fs.listStatus(new Path(storePath));
      // The major compaction merged the two hot files into one, which stayed in the hot directory.
      Assert.assertEquals(1, regionDirFiles.length);

      // assert Cold filesystem is still empty.
      FileSystem coldFS = store.getColdFileSystem();
      FileStatus[] coldRegionDirFiles =
          coldFS.listStatus(HotColdUtils.toColdPath(new Path(storePath), conf));
      Assert.assertEquals(0, coldRegionDirFiles.length);
    }

    // Disabling and enabling reopens the region so the store reloads its file list from disk. The
    // store must be fetched again from the new region instance.
    admin.disableTable(tableName);
    admin.enableTable(tableName);
    store = testUtil.getMiniHBaseCluster().getRegions(tableName).get(0).getStore(COLUMN_FAMILY);
    Assert.assertEquals(1, store.getHotStoreFiles().size());
    Assert.assertEquals(0, store.getColdStoreFiles().size());
    Assert.assertEquals(1, store.getStorefilesCount());

    // assert again scan
    assertScan(table, true, 2);
    assertScan(table, false, 2);
    table.close();
  }

  @Test
  public void testCompactionToolWithAllColdData() throws Exception {
    TableDescriptorBuilder tableDescriptorBuilder = HBaseTestingUtility.testCreateTable(tableName,
      "0", COLUMN_FAMILY);
    admin.createTable(tableDescriptorBuilder.build());

    Table table = admin.getConnection().getTable(tableName);
    // first row.
    Put put = new Put("1".getBytes());
    put.addColumn(COLUMN_FAMILY, qualifier, "v1".getBytes());
    table.put(put);
    admin.flush(tableName);
    // second row.
    put = new Put("2".getBytes());
    put.addColumn(COLUMN_FAMILY, qualifier, "v1".getBytes());
    table.put(put);
    admin.flush(tableName);

    region = testUtil.getMiniHBaseCluster().getRegions(tableName).get(0);
    HStore store = region.getStore(COLUMN_FAMILY);
    // The new cold-boundary setting does not affect flushes: both files are still written hot, and
    // only compaction moves data to cold.
    Assert.assertEquals(2, store.getStoreHotfilesCount());
    Assert.assertEquals(0, store.getStoreColdfilesCount());
    Assert.assertEquals(2, store.getStorefilesCount());

    assertScan(table, true, 2);
    assertScan(table, false, 2);

    Path tableDir = CommonFSUtils.getTableDir(rootDir, region.getRegionInfo().getTable());
    FileSystem fs = store.getFileSystem();
    String storePath = tableDir + "/" + this.region.getRegionInfo().getEncodedName() + "/"
        + Bytes.toString(COLUMN_FAMILY);
    FileStatus[] regionDirFiles = fs.listStatus(new Path(storePath));
    Assert.assertEquals(2, regionDirFiles.length);

    {
      // Major compact and run compaction tool on store only.
      int result = ToolRunner.run(conf, new CompactionTool(),
          getToolArgs(testScope, storePath));
      Assert.assertEquals(0, result);

      region.waitForFlushesAndCompactions();

      regionDirFiles = fs.listStatus(new Path(storePath));
      // The hot store directory is now empty, because the single compacted file was written to the
      // cold filesystem.
      Assert.assertEquals(0, regionDirFiles.length);

      // assert the compacted file is now on the cold filesystem.
      FileSystem coldFS = store.getColdFileSystem();
      FileStatus[] coldRegionDirFiles =
          coldFS.listStatus(HotColdUtils.toColdPath(new Path(storePath), conf));
      Assert.assertEquals(1, coldRegionDirFiles.length);
    }

    admin.disableTable(tableName);
    admin.enableTable(tableName);
    store = testUtil.getMiniHBaseCluster().getRegions(tableName).get(0).getStore(COLUMN_FAMILY);
    Assert.assertEquals(0, store.getHotStoreFiles().size());
    Assert.assertEquals(1, store.getColdStoreFiles().size());
    Assert.assertEquals(1, store.getStorefilesCount());

    // assert again scan
    assertScan(table, true, 0);
    assertScan(table, false, 2);
    table.close();
  }

  @Test
  public void testCompactionToolSkippingUnnecessaryColdFilesCompaction() throws Exception {
    TableDescriptorBuilder tableDescriptorBuilder = HBaseTestingUtility.testCreateTable(tableName,
      "0", COLUMN_FAMILY);
    admin.createTable(tableDescriptorBuilder.build());

    Table table = admin.getConnection().getTable(tableName);
    // first row.
    Put put = new Put("1".getBytes());
    put.addColumn(COLUMN_FAMILY, qualifier, "v1".getBytes());
    table.put(put);
    admin.flush(tableName);
    // Major compaction with the "0" setting moves row 1 into a cold file before row 2 is written.
    admin.majorCompact(tableName);

    region = testUtil.getMiniHBaseCluster().getRegions(tableName).get(0);
    // The compaction is asynchronous; without this wait the hot and cold counts below could still
    // show the pre-compaction state.
    region.waitForFlushesAndCompactions();

    // second row.
    put = new Put("2".getBytes());
    put.addColumn(COLUMN_FAMILY, qualifier, "v1".getBytes());
    table.put(put);
    admin.flush(tableName);

    HStore store = region.getStore(COLUMN_FAMILY);
    // Row 1 is in the cold file and row 2 is in the newly flushed hot file.
    Assert.assertEquals(1, store.getStoreHotfilesCount());
    Assert.assertEquals(1, store.getStoreColdfilesCount());
    Assert.assertEquals(2, store.getStorefilesCount());

    // Only row 2 is hot, so the hot-only scan sees 1 row and the full scan sees 2.
    assertScan(table, true, 1);
    assertScan(table, false, 2);

    admin.disableTable(tableName);
    admin.enableTable(tableName);

    Path tableDir = CommonFSUtils.getTableDir(rootDir, region.getRegionInfo().getTable());
    FileSystem fs = store.getFileSystem();
    String storePath = tableDir + "/" + this.region.getRegionInfo().getEncodedName() + "/"
        + Bytes.toString(COLUMN_FAMILY);
    FileStatus[] regionDirFiles = fs.listStatus(new Path(storePath));
    // Only the flushed file for row 2 is in the hot directory; row 1's file lives on the cold
    // filesystem.
    Assert.assertEquals(1, regionDirFiles.length);

    {
      // Major compact and run compaction tool on store only.
      int result = ToolRunner.run(conf, new CompactionTool(),
          getToolArgs(testScope, storePath));
      Assert.assertEquals(0, result);

      region.waitForFlushesAndCompactions();

      regionDirFiles = fs.listStatus(new Path(storePath));
      Assert.assertEquals(0, regionDirFiles.length);

      // assert both files are now on the cold filesystem.
      FileSystem coldFS = store.getColdFileSystem();
      FileStatus[] coldRegionDirFiles =
          coldFS.listStatus(HotColdUtils.toColdPath(new Path(storePath), conf));
      // Two cold files remain rather than one. This shows that the existing cold file was left out
      // of the major compaction, and only the hot file was rewritten to cold.
      Assert.assertEquals(2, coldRegionDirFiles.length);
    }

    admin.disableTable(tableName);
    admin.enableTable(tableName);
    store = testUtil.getMiniHBaseCluster().getRegions(tableName).get(0).getStore(COLUMN_FAMILY);
    Assert.assertEquals(0, store.getHotStoreFiles().size());
    // The reopened store reports the same split as the directory listings: two cold files and no
    // hot files.
    Assert.assertEquals(2, store.getColdStoreFiles().size());
    Assert.assertEquals(2, store.getStorefilesCount());

    // assert again scan
    assertScan(table, true, 0);
    assertScan(table, false, 2);
    table.close();
  }

  @Test
  public void testCompactionToolWithColdBoundaryChange() throws Exception {
    // cold boundary is 1 day
    testCompactionToolWithColdBoundaryChange("86400");
  }

  @Test
  public void testCompactionToolWithColdBoundaryReset() throws Exception {
    // cold boundary is not set
    testCompactionToolWithColdBoundaryChange("");
  }

  // Starts with a "0" boundary so row 1 is compacted into a cold file, then switches the family to
  // newColdBoundary. After a second hot flush, it checks that the tool pulls everything back into
  // a single hot file.
  private void testCompactionToolWithColdBoundaryChange(String newColdBoundary)
      throws Exception {
    TableDescriptorBuilder tableDescriptorBuilder = HBaseTestingUtility.testCreateTable(tableName,
      "0", COLUMN_FAMILY);
    admin.createTable(tableDescriptorBuilder.build());

    Table table = admin.getConnection().getTable(tableName);
    // first row.
    Put put = new Put("1".getBytes());
    put.addColumn(COLUMN_FAMILY, qualifier, "v1".getBytes());
    table.put(put);
    admin.flush(tableName);
    admin.majorCompact(tableName);

    region = testUtil.getMiniHBaseCluster().getRegions(tableName).get(0);
    region.waitForFlushesAndCompactions();

    // Rebuilds the family descriptor with only the cold boundary changed and waits for the table
    // modification to finish.
    HBaseTestingUtility.modifyTableSync(admin, tableDescriptorBuilder.modifyColumnFamily(
        ColumnFamilyDescriptorBuilder.newBuilder(tableDescriptorBuilder.build()
            .getColumnFamily(COLUMN_FAMILY)).setColdBoundary(newColdBoundary).build()).build());

    // The table modification reopens the region, so the earlier region reference is fetched again.
    region = testUtil.getMiniHBaseCluster().getRegions(tableName).get(0);

    // second row.
    put = new Put("2".getBytes());
    put.addColumn(COLUMN_FAMILY, qualifier, "v1".getBytes());
    table.put(put);
    admin.flush(tableName);

    HStore store = region.getStore(COLUMN_FAMILY);
    Assert.assertEquals(1, store.getStoreHotfilesCount());
    Assert.assertEquals(1, store.getStoreColdfilesCount());
    Assert.assertEquals(2, store.getStorefilesCount());

    assertScan(table, true, 1);
    assertScan(table, false, 2);

    admin.disableTable(tableName);
    admin.enableTable(tableName);

    Path tableDir = CommonFSUtils.getTableDir(rootDir, region.getRegionInfo().getTable());
    FileSystem fs = store.getFileSystem();
    String storePath = tableDir + "/" + this.region.getRegionInfo().getEncodedName() + "/"
        + Bytes.toString(COLUMN_FAMILY);
    FileStatus[] regionDirFiles = fs.listStatus(new Path(storePath));
    Assert.assertEquals(1, regionDirFiles.length);

    {
      // Major compact and run compaction tool on store only.
      int result = ToolRunner.run(conf, new CompactionTool(),
          getToolArgs(testScope, storePath));
      Assert.assertEquals(0, result);

      region.waitForFlushesAndCompactions();

      regionDirFiles = fs.listStatus(new Path(storePath));
      // After the boundary change, the tool's major compaction merged the cold file with the hot
      // one into a single hot file.
      Assert.assertEquals(1, regionDirFiles.length);

      // assert Cold filesystem is empty.
      FileSystem coldFS = store.getColdFileSystem();
      FileStatus[] coldRegionDirFiles =
          coldFS.listStatus(HotColdUtils.toColdPath(new Path(storePath), conf));
      Assert.assertEquals(0, coldRegionDirFiles.length);
    }

    admin.disableTable(tableName);
    admin.enableTable(tableName);
    store = testUtil.getMiniHBaseCluster().getRegions(tableName).get(0).getStore(COLUMN_FAMILY);
    Assert.assertEquals(1, store.getHotStoreFiles().size());
    Assert.assertEquals(0, store.getColdStoreFiles().size());
    Assert.assertEquals(1, store.getStorefilesCount());

    // assert again scan
    assertScan(table, true, 2);
    assertScan(table, false, 2);
    table.close();
  }

  // Counts rows for the family; with isHotOnlyScan the "HOT_ONLY" attribute limits the scan to hot
  // files. The scanner is closed once the rows are counted.
  private static void assertScan(Table table, boolean isHotOnlyScan, int expectedRows)
      throws IOException {
    Scan scan = new Scan();
    if (isHotOnlyScan) {
      scan.setAttribute("HOT_ONLY", Bytes.toBytes(true));
    }
    scan.addFamily(COLUMN_FAMILY);
    ResultScanner scanner = table.getScanner(scan);
    int rowFound = 0;
    while (scanner.next() != null) {
      rowFound++;
    }
    scanner.close();
    Assert.assertEquals(expectedRows, rowFound);
  }

  private static String[] getToolArgs(boolean testScope, String storePath)
  {
    // Both variants do a single major compaction of the given store directory; the true parameter
    // also adds -mapreduce.
    if (testScope) {
      return new String[] { "-compactOnce", "-major", "-mapreduce", storePath };
    } else {
      return new String[] { "-compactOnce", "-major", storePath };
    }
  }
}
