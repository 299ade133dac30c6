/*
 * Integration test that runs two single-server mini HBase clusters on one ZooKeeper and one DFS,
 * replicates bulk-loaded HFiles from the first to the second, and checks the replication source
 * and sink metric counters. Data goes from getData to writeDataToFile to importData, which runs
 * ImportTsv to build HFiles and LoadIncrementalHFiles to load them into cluster 1. doBulkLoad then
 * waits until the rows are on cluster 2. The tests share the clusters, the peer "2" and its
 * cumulative counters, so each test snapshots counters first and asserts on the increase. The
 * static testParams is shared with CustomReplicationEndpoint so a test can hold replication on
 * purpose.
 */
package org.apache.hadoop.hbase.replication;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.Waiter;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.mapreduce.ImportTsv;
import org.apache.hadoop.hbase.regionserver.compactions.CompactionConfiguration;
import org.apache.hadoop.hbase.replication.regionserver.HBaseInterClusterReplicationEndpoint;
import org.apache.hadoop.hbase.replication.regionserver.MetricsSink;
import org.apache.hadoop.hbase.replication.regionserver.MetricsSource;
import org.apache.hadoop.hbase.replication.regionserver.TestSourceFSConfigurationProvider;
import org.apache.hadoop.hbase.testclassification.LargeTests;
import org.apache.hadoop.hbase.testclassification.ReplicationTests;
import org.apache.hadoop.hbase.tool.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests for bulk loaded data replication metrics.
 */
@Category({ LargeTests.class, ReplicationTests.class })
public class TestBulkloadReplicationMetrics {
  private static final Logger LOG = LoggerFactory.getLogger(TestBulkloadReplicationMetrics.class);
  // Column family for table t1 and for the plain puts in writeData; the bulk-load tables use the
  // families named in the ImportTsv column mapping instead.
  final byte[] FAMILY = "f1".getBytes();
  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestBulkloadReplicationMetrics.class);
  private static Configuration conf1 = HBaseConfiguration.create();
  private static Configuration conf2;
  private static HBaseTestingUtility utility1;
  private static HBaseTestingUtility utility2;
  // Raised twice per writeDataToFile call, so the input and output directories never share a
  // number: the first call gives input1 and output2, the next input3 and output4.
  private static int fileCounter = 1;
  // each row has 4 columns( rowkey, column of type String, Double, Long)
  private static final String DELIMITER = ",";
  // The same instance is read by every CustomReplicationEndpoint, so setting its flags here
  // controls replication on cluster 1.
  private static TestParams testParams = new TestParams();

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // The two clusters share one ZooKeeper ensemble and are told apart only by their parent
    // znodes, /1 here and /2 for cluster 2.
    conf1.set("zookeeper.znode.parent", "/1");
    conf1.setInt(CompactionConfiguration.HBASE_HFILE_COMPACTION_DISCHARGER_THREAD_COUNT, 1);
    conf1.setInt("hbase.master.procedure.threads", 2);
    // Bulk-load replication must be on in the source configuration, or loaded HFiles would not be
    // queued for the peer.
    conf1.setBoolean("hbase.replication.bulkload.enabled", true);
    conf1.setStrings("hbase.replication.cluster.id", "activeReplicationPeer");
    conf1.set("hbase.replication.source.fs.conf.provider",
      TestSourceFSConfigurationProvider.class.getCanonicalName());

    utility1 = new HBaseTestingUtility(conf1);
    utility1.startMiniZKCluster();
    MiniZooKeeperCluster miniZK = utility1.getZkCluster();
    // Have to reget conf1 in case zk cluster location different
    // than default
    conf2 = HBaseConfiguration.create(conf1);
    // conf2 is a copy of conf1, so it inherits the bulk-load and provider settings; only the
    // parent znode changes.
    conf2.set("zookeeper.znode.parent", "/2");
    utility2 = new HBaseTestingUtility(conf2);
    utility2.setZkCluster(miniZK);

    // Cluster 1 must start first because starting it creates the DFS cluster that cluster 2 then
    // reuses.
    utility1.startMiniCluster(1);
    utility2.setDFSCluster(utility1.getDFSCluster(), false);
    utility2.startMiniCluster(1);
    // Peer "2" points at cluster 2 and uses the pausable endpoint; the tests look up the source by
    // this same id.
    ReplicationPeerConfigBuilder builder = ReplicationPeerConfig.newBuilder();
    builder.setClusterKey(utility2.getClusterKey());
    builder.setReplicationEndpointImpl(CustomReplicationEndpoint.class.getName());

    ReplicationPeerConfig peerConfig = builder.build();

    utility1.getAdmin().addReplicationPeer("2", peerConfig);
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    // Cluster 2 is shut down before cluster 1, because cluster 2 runs on the DFS that cluster 1
    // started.
    utility2.shutdownMiniCluster();
    utility1.setDFSCluster(null, false);
    utility1.shutdownMiniCluster();
  }

  @Test(timeout = 300000)
  public void testReplicationSourceMetrics() throws Throwable {
    // Tests share the static flag and may run in any order, so each test sets it before it does
    // any work.
    testParams.pauseReplication = false;
    String peerId = "2";
    // Metrics of the replication source for peer "2" on the only region server of cluster 1.
    MetricsSource metricsSource =
        utility1.getHBaseCluster().getRegionServer(0).getReplicationSourceService()
            .getReplicationManager().getSource(peerId).getSourceMetrics();
    TestBulkloadReplicationMetrics.SrcBlkLoadMetrics initMetrics =
        new TestBulkloadReplicationMetrics.SrcBlkLoadMetrics(metricsSource);

    String bulkLoadTable = "bulkLoadTableForSourceMetrics";
    doBulkLoad(bulkLoadTable);
    // Returns once at least one more HFile has shipped or after two minutes; if it times out, the
    // assertions below fail.
    waitForShippedHFilesIncrease(initMetrics.shippedHFiles, 120000, metricsSource);

    TestBulkloadReplicationMetrics.SrcBlkLoadMetrics afterOpsMetrics =
        new TestBulkloadReplicationMetrics.SrcBlkLoadMetrics(metricsSource);

    // The assertions expect two shipped HFiles per bulk load, one for each of the two families f1
    // and f2 in the column mapping.
    assertEquals("Expected number of hfiles were not shipped", initMetrics.shippedHFiles + 2,
      afterOpsMetrics.shippedHFiles);
    assertEquals(
      "After all the replication completion, size of the logs to replicate should be zero", 0,
      afterOpsMetrics.sizeOfLogToReplicate);
    assertEquals("After all the replication completion, hfiles must be removed from the queues", 0,
      afterOpsMetrics.sizeOfHFileRefsQueue);
    assertEquals(
      "Nothing left for replicaiton, so there should not be any time left for replicaiton", 0,
      afterOpsMetrics.timeForLogToReplicate);
    assertEquals("No replicaiton should fail", 0, afterOpsMetrics.failedReplicationAttempts);
  }

  @Test(timeout = 300000)
  public void testReplicationSourceMetricSizeOfHFileRefsQueue() throws Throwable {
    // Holds the endpoint in its wait loop so that the queued HFile references cannot drain before
    // the queue size is read.
    testParams.pauseReplication = true;
    String peerId = "2";
    MetricsSource metricsSource =
        utility1.getHBaseCluster().getRegionServer(0).getReplicationSourceService()
            .getReplicationManager().getSource(peerId).getSourceMetrics();

    SrcBlkLoadMetrics initMetrics = new SrcBlkLoadMetrics(metricsSource);
    long initSizeOfHFileRefsQueue = metricsSource.getSizeOfHFileRefsQueue();

    String bulkLoadTable = "bulkLoadTableForSourceMetrics";
    Map<String, String> sysParamMap = new HashMap<>();
    sysParamMap.put("importtsv.separator", DELIMITER);
    sysParamMap.put("importtsv.columns", "HBASE_ROW_KEY,f1:c1,f1:c2,f2:c3");
    int recordCount = 50;
    // Calls importData directly, not doBulkLoad, because doBulkLoad waits for rows on cluster 2,
    // and they cannot arrive while replication is held.
    importData(bulkLoadTable, sysParamMap, recordCount);

    // The endpoint sets paused only inside its wait loop, so this returns once a batch has reached
    // replicate and is being held.
    utility1.waitFor(60000, new Waiter.Predicate<IOException>() {
      @Override
      public boolean evaluate() throws IOException {
        return testParams.paused;
      }
    });
    // While the batch is held, both HFile references from this load remain in the queue on top of
    // whatever was there before.
    assertEquals("sizeOfHFileRefsQueue metrics value is not correct", 2 + initSizeOfHFileRefsQueue,
      metricsSource.getSizeOfHFileRefsQueue());

    // Releasing the flag lets the held batch reach the parent endpoint on its next 10 ms poll.
    testParams.pauseReplication = false;

    Table table = utility2.getConnection().getTable(TableName.valueOf(bulkLoadTable));
    ReplicationTestUtil.waitForReplication(table, recordCount, 10000);
    // Row keys row0 to row49 repeat on every load, so the count stays at recordCount even if this
    // table was loaded by an earlier test.
    assertEquals(recordCount, count(table));
    table.close();

    waitForShippedHFilesIncrease(initMetrics.shippedHFiles, 120000, metricsSource);
    assertEquals("After all the replication completion, size of the logs to replicate should be zero", 0, metricsSource.getSizeOfHFileRefsQueue());
  }

  @Test(timeout = 300000)
  public void testReplicationSinkMetricsAppliedHFiles() throws Throwable {
    testParams.pauseReplication = false;
    // The test treats this instance's applied-HFile count as the counter that moves when cluster 2
    // applies replicated HFiles.
    MetricsSink metricsSink = new MetricsSink();
    long initAppliedHFiles = metricsSink.getAppliedHFiles();
    String bulkLoadTable = "bulkLoadTable";
    doBulkLoad(bulkLoadTable);
    waitForAppliedHFilesCountIncrease(initAppliedHFiles, 120000, metricsSink);
    // Two HFiles per bulk load, as on the source side.
    assertEquals(initAppliedHFiles + 2, metricsSink.getAppliedHFiles());
  }

  @Test(timeout = 300000)
  public void testSourceAndSinkHFilesMetricsConsistency() throws Throwable {
    testParams.pauseReplication = false;
    String peerId = "2";
    MetricsSource metricsSource =
        utility1.getHBaseCluster().getRegionServer(0).getReplicationSourceService()
            .getReplicationManager().getSource(peerId).getSourceMetrics();

    SrcBlkLoadMetrics initMetrics = new SrcBlkLoadMetrics(metricsSource);

    MetricsSink metricsSink = new MetricsSink();
    TableName tableT1 = TableName.valueOf("t1");

    // Table t1 has only FAMILY and, once replication is enabled, its puts travel through the same
    // peer as the bulk loads.
    TableDescriptor tableDesc = TableDescriptorBuilder.newBuilder(tableT1).setColumnFamily(
        ColumnFamilyDescriptorBuilder.of(FAMILY)).build();
    utility1.getAdmin().createTable(tableDesc);
    // Enable replication on t1
    utility1.getAdmin().enableTableReplication(tableT1);
    Table table = utility1.getConnection().getTable(tableT1);
    long initAppliedHFiles = metricsSink.getAppliedHFiles();

    String bulkLoadTable = "bulkLoadTableForSourceAndSinkMetrics";
    doBulkLoad(bulkLoadTable);
    waitForShippedHFilesIncrease(initMetrics.shippedHFiles, 120000, metricsSource);
    waitForAppliedHFilesCountIncrease(initAppliedHFiles, 120000, metricsSink);

    // Do a plain data write onto t1
    writeData(table, 100, utility1.getAdmin());

    // These thresholds are the same as after the first bulk load and were already passed, so the
    // calls return at the first check; the plain puts must not move the HFile counters, or the
    // final +4 checks would fail.
    waitForShippedHFilesIncrease(initMetrics.shippedHFiles, 120000, metricsSource);
    waitForAppliedHFilesCountIncrease(initAppliedHFiles, 120000, metricsSink);

    String bulkLoadTable2 = "bulkLoadTableForSourceAndSinkMetrics2";
    doBulkLoad(bulkLoadTable2);

    // The first bulk load already raised both counts by 2, so wait for the second one past that.
    waitForShippedHFilesIncrease(initMetrics.shippedHFiles + 2, 120000, metricsSource);
    waitForAppliedHFilesCountIncrease(initAppliedHFiles + 2, 120000, metricsSink);

    SrcBlkLoadMetrics afterOpsMetrics = new SrcBlkLoadMetrics(metricsSource);
    // After both bulk loads, every HFile shipped by the source should also have been applied by
    // the sink.
    assertEquals(afterOpsMetrics.shippedHFiles, metricsSink.getAppliedHFiles());
    assertEquals(afterOpsMetrics.shippedHFiles, metricsSink.getAppliedHFiles());
    assertEquals(afterOpsMetrics.shippedHFiles, metricsSink.getAppliedHFiles());
    // Shipped and applied operation counts must match too, covering the plain puts to t1 as well
    // as the bulk loads.
    assertEquals(afterOpsMetrics.shippedOps, metricsSink.getAppliedOps());
    assertEquals(initAppliedHFiles + 4, metricsSink.getAppliedHFiles());
    assertEquals(initMetrics.shippedHFiles + 4, afterOpsMetrics.shippedHFiles);
    table.close();
  }
  // Builds and loads fifty rows on cluster 1, then blocks until all of them can be read from the
  // same table on cluster 2, failing if the count differs.
  private void doBulkLoad(String tableName) throws Exception {
    Map<String, String> sysParamMap = new HashMap<>();
    sysParamMap.put("importtsv.separator", DELIMITER);
    sysParamMap.put("importtsv.columns", "HBASE_ROW_KEY,f1:c1,f1:c2,f2:c3");
    int recordCount = 50;
    importData(tableName, sysParamMap, recordCount);
    Table table = utility2.getConnection().getTable(TableName.valueOf(tableName));
    ReplicationTestUtil.waitForReplication(table, recordCount, 10000);
    assertEquals(recordCount, count(table));
    table.close();
  }

  // Counts rows with a full scan, one Result per row; an empty table gives zero.
  private int count(Table table) throws IOException {
    Scan scan = new Scan();
    ResultScanner scanner = table.getScanner(scan);
    int count = 0;
    for (Result result = scanner.next(); result != null; result = scanner.next()) {
      count++;
    }
    scanner.close();
    return count;
  }
  // Polls every 200 ms until the count is strictly greater than the given value. It returns
  // without error on timeout or interrupt, so callers must assert afterwards; for example, a
  // threshold of init + 2 waits for the third applied file.
  private void waitForAppliedHFilesCountIncrease(long currentAppliedHFiles, long timeout,
      MetricsSink metricsSink) throws IOException, InterruptedException {
    long start = System.currentTimeMillis();
    while (metricsSink.getAppliedHFiles() <= currentAppliedHFiles) {
      if (System.currentTimeMillis() > start + timeout) {
        break;
      }
      try {
        Thread.sleep(200);
      } catch (InterruptedException e) {
        break;
      }
    }
  }

  // Same polling as for the sink, on the source's shipped-HFile count: it ends when the count
  // exceeds the given value, when the timeout passes or when the thread is interrupted.
  private void waitForShippedHFilesIncrease(long currentShippedHFiles, long timeout,
      MetricsSource metricsSource) throws IOException, InterruptedException {
    long start = System.currentTimeMillis();
    while (metricsSource.getShippedHFiles() <= currentShippedHFiles) {
      if (System.currentTimeMillis() > start + timeout) {
        break;
      }
      try {
        Thread.sleep(200);
      } catch (InterruptedException e) {
        break;
      }
    }
  }
  // Fully qualified locations: the text file that ImportTsv reads and the directory where it
  // writes HFiles.
  static class FilePaths {
    public String inputPath;
    public String outputPath;
  }

  // The bulk-output key makes ImportTsv write HFiles into outputPath instead of writing puts.
  // Replication is enabled on the table before LoadIncrementalHFiles runs, so the load is captured
  // for the peer. A non-zero exit status from either tool fails the test.
  private void importData(String table, Map<String, String> sysParamMap, int recordCount)
      throws Exception {
    String[][] data = getData(recordCount);
    TestBulkloadReplicationMetrics.FilePaths filePaths = writeDataToFile(data);
    sysParamMap.put(ImportTsv.BULK_OUTPUT_CONF_KEY, filePaths.outputPath);
    String[] importArgs = getArgs(table, filePaths.inputPath, sysParamMap);

    LOG.info("Running ImportTsv with arguments: " + Arrays.toString(importArgs));
    int status = ToolRunner.run(utility1.getConfiguration(), new ImportTsv(), importArgs);
    assertEquals("ImportTsv run failed.", 0, status);
    utility1.getAdmin().enableTableReplication(TableName.valueOf(table));
    String[] tableLoadArgs = { filePaths.outputPath, table };
    status = ToolRunner.run(utility1.getConfiguration(), new LoadIncrementalHFiles(
            utility1.getConfiguration()), tableLoadArgs);
    assertEquals("LoadIncrementalHFiles run failed.", 0, status);
  }

  // Every map entry becomes a -Dkey=value option, followed by the table name and the input path as
  // the last two arguments. With the three entries used here this gives five elements; options
  // follow the map's iteration order, but they always come before the two positional arguments.
  private String[] getArgs(String table, String inputPath, Map<String, String> sysProp) {
    String[] argsArray = new String[sysProp.size() + 2];
    Iterator<Map.Entry<String, String>> it = sysProp.entrySet().iterator();
    int i = 0;
    while (it.hasNext()) {
      Map.Entry<String, String> pair = it.next();
      argsArray[i] = "-D" + pair.getKey() + "=" + pair.getValue();
      i++;
    }
    // Add table name & input file path to the args
    argsArray[i] = table;
    argsArray[i + 1] = inputPath;

    return argsArray;
  }

  /**
   * Generates data to load.
   * @return list of rows for loading to a table
   */
  private String[][] getData(int numberOfRecord) {
    // Each row gives the four fields of the mapping HBASE_ROW_KEY,f1:c1,f1:c2,f2:c3: for i = 3,
    // row3, name3, a floored random value below 50 such as 17.0, and a floored random value below
    // 50000.
    String[][] data = new String[numberOfRecord][];
    for (int i = 0; i < numberOfRecord; i++) {
      data[i] = new String[] { ("row" + i), ("name" + i),
          String.valueOf(Math.floor(Math.random() * 50)),
          String.valueOf(Math.floor(Math.random() * 50000)) };
    }
    return data;
  }

  /**
   * Write data to a file.
   * @param data list of rows
   * @return the location of the file
   */
  private TestBulkloadReplicationMetrics.FilePaths writeDataToFile(String[][] data)
      throws IOException {
    // Writes the rows with no extra records.
    return writeDataToFile(data, new ArrayList<>());
  }

  /**
   * Write data and invalid records to a file.
   * @param data list of rows
   * @return the location of the file
   */
  private TestBulkloadReplicationMetrics.FilePaths writeDataToFile(String[][] data,
      List<String> extraRecords) throws IOException {
    // Paths are on the shared test DFS and qualified with its scheme, so the tools on either
    // cluster resolve the same files.
    FileSystem fs = FileSystem.get(utility1.getConfiguration());
    Path inputPath = fs.makeQualified(new Path(utility1.getDataTestDirOnTestFS(
        "input" + (fileCounter++)), "import.txt"));
    Path outputPath = fs.makeQualified(
        new Path(utility1.getDataTestDirOnTestFS(), "output" + (fileCounter++)));
    // Overwrites any file left at this path.
    FSDataOutputStream op = fs.create(inputPath, true);

    // Each row is written as its four fields joined by DELIMITER, one line per row; the extra
    // records follow unchanged, one per line.
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < data.length; i++) {
      buffer.append(data[i][0]);
      buffer.append(DELIMITER);
      buffer.append(data[i][1]);
      buffer.append(DELIMITER);
      buffer.append(data[i][2]);
      buffer.append(DELIMITER);
      buffer.append(data[i][3]);
      buffer.append(System.getProperty("line.separator"));
    }
    for (String invalidRecord : extraRecords) {
      buffer.append(invalidRecord);
      buffer.append(System.getProperty("line.separator"));
    }
    LOG.info("data="+buffer.toString());
    op.writeChars(buffer.toString());
    LOG.info(String.format("Wrote test data to file: %s", inputPath));

    TestBulkloadReplicationMetrics.FilePaths filePaths = new TestBulkloadReplicationMetrics.FilePaths();
    filePaths.inputPath = inputPath.toString();
    filePaths.outputPath = outputPath.toString();

    op.close();
    return filePaths;
  }

  // Copy of the source counters taken at construction; the fields do not update afterwards, so a
  // test compares two snapshots or a snapshot with a live value.
  static class SrcBlkLoadMetrics {
    public long sizeOfLogToReplicate;
    public long timeForLogToReplicate;
    public long shippedOps;
    public long shippedHFiles;
    public long sizeOfHFileRefsQueue;
    public long logEditsFiltered;
    public long failedReplicationAttempts;

    public SrcBlkLoadMetrics(MetricsSource metricsSource) {
      this.sizeOfLogToReplicate = metricsSource.getSizeOfLogToReplicate();
      this.timeForLogToReplicate = metricsSource.getTimeForLogToReplicate();
      this.shippedOps = metricsSource.getShippedOps();
      this.shippedHFiles = metricsSource.getShippedHFiles();
      this.sizeOfHFileRefsQueue = metricsSource.getSizeOfHFileRefsQueue();
      this.logEditsFiltered = metricsSource.getLogEditsFiltered();
      this.failedReplicationAttempts = metricsSource.getFailedReplicationAttempts();
    }
  }

  /**
   * Write data to a table.
   * @param table    A Table instance for the table written.
   */
  private void writeData(Table table, int recordCount, Admin admin) throws IOException {
    // Puts rows row0 up to recordCount - 1 into FAMILY:c1. The flush then writes the memstore out
    // as store files, but these are not bulk-loaded files.
    final byte[] QUALIFIER = "c1".getBytes();
    for (int j = 0; j < recordCount; j++) {
      Put put = new Put(("row" + j).getBytes());
      put.addColumn(FAMILY, QUALIFIER, ("value" + j).getBytes());
      table.put(put);
    }

    admin.flush(table.getName());
  }

  // Inter-cluster endpoint that can hold a batch before shipping it, controlled by the static
  // testParams.
  public static class CustomReplicationEndpoint extends HBaseInterClusterReplicationEndpoint {
    private TestParams localTestParams;
    @Override
    public void init(Context context) throws IOException {
      super.init(context);
      // Keeps a reference to the same shared object; the loop condition reads the static field,
      // while paused is written through this reference.
      localTestParams = testParams;
    }

    @Override
    public boolean replicate(ReplicateContext replicateContext) {
      // The loop polls the static testParams, which the test threads write to, every 10 ms. The
      // fields are volatile, so the switch is seen at the next poll.
      while (testParams.pauseReplication) {
        localTestParams.paused = true;

        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          // The source is shutting down: give up the held batch and keep the interrupt for it.
          Thread.currentThread().interrupt();
          return false;
        }
      }

      // The parent's result is returned unchanged; paused is cleared only after the parent call
      // finishes.
      boolean replicate = super.replicate(replicateContext);

      localTestParams.paused = false;

      return replicate;
    }
  }

  // pauseReplication is written by the tests and read by the endpoint; paused is written by the
  // endpoint and read by the test waiting on it.
  static class TestParams {
    public volatile boolean pauseReplication;
    public volatile boolean paused;
  }
}
