/*
 * Integration tests for snapshot restore on a table with hot and cold storage. They check that
 * restored store files are HFile links or references, and that a MapReduce row count and a
 * TableSnapshotScanner over a snapshot both see the expected rows. They also check the file counts
 * reported by SnapshotInfo. Each test creates tableName1 with a cold boundary and builds history
 * through testRestoreLinkBaseOp or testRestoreRefBaseOps. It then snapshots into snapshot1 and
 * runs the inner Tool with arguments restore directory, snapshot name and expected rows. setup
 * makes names unique per test; tearDown turns compactions back on and removes all snapshots and
 * the archive.
 */
package org.apache.hadoop.hbase.mapreduce;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.CompactType;
import org.apache.hadoop.hbase.client.CompactionScopeType;
import org.apache.hadoop.hbase.client.RestoreSnapshotFromClientTestBaseHotCold;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.client.TableSnapshotScanner;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hadoop.hbase.io.HFileLink;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.StoreFileInfo;
import org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos;
import org.apache.hadoop.hbase.snapshot.SnapshotDescriptionUtils;
import org.apache.hadoop.hbase.snapshot.SnapshotInfo;
import org.apache.hadoop.hbase.snapshot.SnapshotManifest;
import org.apache.hadoop.hbase.snapshot.SnapshotTestingUtils;
import org.apache.hadoop.hbase.testclassification.HotColdSeparationTests;
import org.apache.hadoop.hbase.testclassification.MapReduceTests;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category({ MediumTests.class, HotColdSeparationTests.class, MapReduceTests.class })
public class TestRestoreSnapshotClientLinks extends RestoreSnapshotFromClientTestBaseHotCold {
    private static final Logger LOG = LoggerFactory.getLogger(TestRestoreSnapshotClientLinks.class);
    // Table created and dropped by each test; its name carries the setup timestamp.
    protected TableName tableName1;
    // Snapshot taken inside the base-op helpers; restoring it rolls the table back to the rows
    // counted at that moment.
    protected byte[] snapshot;
    // Snapshot taken after the helpers have restored the table, so it captures store files that
    // are links or references; the MapReduce job and the scanner read it.
    protected byte[] snapshot1;
    // Summed by the scanner loop in each test and asserted afterwards; setup resets it, otherwise
    // counts from an earlier test in the same instance would leak in.
    private int rowCount = 0;

    @ClassRule
    public static final HBaseClassTestRule CLASS_RULE =
            HBaseClassTestRule.forClass(TestRestoreSnapshotClientLinks.class);

    @Before
    @Override
    public void setup() throws Exception {
        this.admin = TEST_UTIL.getAdmin();

        // The millisecond timestamp suffix keeps table and snapshot names distinct between tests,
        // so leftovers from a failed earlier test cannot clash with a new create or snapshot call.
        long tid = System.currentTimeMillis();
        tableName1 = TableName.valueOf("testRestoreLinkPaths-" + tid);
        snapshot = Bytes.toBytes("Snaptb-" + tid);
        snapshot1 = Bytes.toBytes("Snapt1b-" + tid);
        rowCount = 0;
    }

    // Non-static inner class, so it can only be built from a test instance. Its string arguments
    // are the restore directory, the snapshot name and the decimal row count the job must report.
    public class TestTableSnapshotInputFormat extends Configured implements Tool {
        /**
         * Builds but does not submit the job. The snapshot is restored into args[0] and scanned in
         * full by the row-counting mapper, which writes no output records.
         */
        public Job createSubmittableJob(Configuration conf, String[] args)
                throws IOException {
            Job job = new Job(conf);
            // The flag defaults to false when the key is absent, so the log shows whether the
            // configuration passed in enabled hot/cold separation.
            LOG.debug("Hot & Cold enabled: " + conf.getBoolean("hbase.fs.hot.cold.enabled", false));
            job.setJarByClass(TestRestoreSnapshotClientLinks.class);
            Path restoreDir = new Path(args[0]);
            String snapshotName = args[1];
            Scan scan = new Scan();
            // Adds the jar holding this test class by hand, because the setup call below is told
            // not to add dependency jars.
            TableMapReduceUtil.addDependencyJarsForClasses(job.getConfiguration(), TestRestoreSnapshotClientLinks.class);
            // The boolean false is the addDependencyJars argument; restoreDir is the temporary
            // directory the snapshot's regions are restored into for the map tasks.
            TableMapReduceUtil.initTableSnapshotMapperJob(snapshotName, scan,
                    RowCounter.RowCounterMapper.class, NullWritable.class, NullWritable.class, job,
                    false, restoreDir);

            return job;
        }

        @Override
        public int run(String[] args) throws Exception {
            Job job = createSubmittableJob(getConf(), args);
            int code = job.waitForCompletion(true) ? 0 : 1;
            long value = job.getCounters().findCounter(RowCounter.RowCounterMapper.Counters.ROWS)
                    .getValue();
            Assert.assertEquals(Long.parseLong(args[2]), value);
            return code;
        }

        public void mainFun(Configuration conf, String[] args) throws Exception {
            // ToolRunner applies the configuration and calls run on a new instance. A non-zero
            // exit code, which comes from a failed job, fails the test here.
            int errCode = ToolRunner.run(conf, new TestTableSnapshotInputFormat(), args);
            Assert.assertEquals(0, errCode);
        }
    }

    @Test
    public void testRestoreFile() throws Exception {
        // Creates the table with the single column family FAMILY that every later check reads.
        SnapshotTestingUtils.createTableWithColdBoundary(TEST_UTIL, tableName1, this.getNumReplicas(), 1, "-100",
                new byte[][]{FAMILY});
        SnapshotTestingUtils.loadData(TEST_UTIL, tableName1, 250, new byte[][]{FAMILY});
        // Flushing, then major compacting and waiting, means the snapshot below refers to settled
        // files rather than a compaction still in progress.
        admin.flush(tableName1);
        admin.majorCompact(tableName1);
        SnapshotTestingUtils.waitForCompactionToFinish(TEST_UTIL, tableName1);


        admin.snapshot(snapshot1, this.tableName1);
        String restoreDir = "/tmp/snapshot_restore_dir1";
        String[] args = new String[3];
        args[0] = restoreDir;
        args[1] = Bytes.toString(snapshot1);
        args[2] = String.valueOf(250);
        TestTableSnapshotInputFormat mrObj = new TestTableSnapshotInputFormat();
        // Removes the MapReduce output directory named by the shim's property on the hot file
        // system, so output from an earlier run does not interfere with this job.
        HBaseFileSystemWrapper.getInstance().getHotFileSystem()
                .delete(new Path(TEST_UTIL.getConfiguration().get(MapreduceTestingShim.getMROutputDirProp())));
        mrObj.mainFun(TEST_UTIL.getConfiguration(), args);
        Scan scan = new Scan();
        // The final false tells the scanner that the snapshot is not yet restored. It therefore
        // restores snapshot1 into restoreDir under the hot root itself and reads rows on the
        // client.
        TableSnapshotScanner tss = new TableSnapshotScanner(TEST_UTIL.getConfiguration(),
                HBaseFileSystemWrapper.getInstance().getHotRootDir(TEST_UTIL.getConfiguration()), new Path(restoreDir),
                Bytes.toString(snapshot1), scan, false);
        while (tss.next() != null) {
            rowCount++;
        }
        tss.close();
        // All 250 loaded rows must come back through the scanner, matching the count the MapReduce
        // job already asserted.
        Assert.assertEquals(250, rowCount);
        // Cleans the output directory, the restore directory, the snapshot and the table, so later
        // tests start from an empty state.
        HBaseFileSystemWrapper.getInstance().getHotFileSystem()
                .delete(new Path(TEST_UTIL.getConfiguration().get(MapreduceTestingShim.getMROutputDirProp())));
        HBaseFileSystemWrapper.getInstance().getHotFileSystem().delete(new Path(restoreDir));
        admin.deleteSnapshot(snapshot1);
        admin.disableTable(tableName1);
        TEST_UTIL.deleteTable(tableName1);
    }

    @Test
    public void testRestoreLinkPathsOfLinks() throws Exception {
        SnapshotTestingUtils.createTableWithColdBoundary(TEST_UTIL, tableName1, this.getNumReplicas(), 1, "-100",
                new byte[][]{FAMILY});
        // Cold-scope compaction is run before the restore; the returned count is the row total
        // seen when the first snapshot was taken.
        int snapshotRows = testRestoreLinkBaseOp(true);

        admin.snapshot(this.snapshot1, this.tableName1);
        String restoreDir = "/tmp/snapshot_restore_dir2";
        String[] args = new String[3];
        args[0] = restoreDir;
        args[1] = Bytes.toString(snapshot1);
        // 500 is the row total the helper's snapshot captured, so snapshot1, taken of the restored
        // table, must hold the same number.
        args[2] = String.valueOf(500);
        TestTableSnapshotInputFormat mrObj = new TestTableSnapshotInputFormat();
        HBaseFileSystemWrapper.getInstance().getHotFileSystem()
                .delete(new Path(TEST_UTIL.getConfiguration().get(MapreduceTestingShim.getMROutputDirProp())));
        mrObj.mainFun(TEST_UTIL.getConfiguration(), args);
        Scan scan = new Scan();
        TableSnapshotScanner tss = new TableSnapshotScanner(TEST_UTIL.getConfiguration(),
                HBaseFileSystemWrapper.getInstance().getHotRootDir(TEST_UTIL.getConfiguration()), new Path(restoreDir),
                Bytes.toString(snapshot1), scan, false);
        while (tss.next() != null) {
            rowCount++;
        }
        tss.close();
        Assert.assertEquals(500, rowCount);
        HBaseFileSystemWrapper.getInstance().getHotFileSystem().delete(new Path(restoreDir));
        // Restoring a snapshot requires the table to be disabled, hence the disable and enable
        // around it.
        admin.disableTable(tableName1);
        admin.restoreSnapshot(snapshot1);
        admin.enableTable(tableName1);
        verifyRowCount(TEST_UTIL, tableName1, snapshotRows);

        List<HRegion> regions = TEST_UTIL.getHBaseCluster().getRegions(tableName1);
        regions.forEach(region -> {
            // Each region must have exactly one hot and one cold store file after the restore; any
            // extra file or a missing tier fails here.
            Assert.assertEquals(1, region.getStore(FAMILY).getHotStoreFiles().size());
            Assert.assertEquals(1, region.getStore(FAMILY).getColdStoreFiles().size());

            region.getStore(FAMILY).getHotStoreFiles().forEach(hStoreFile -> {
                Assert.assertTrue(HFileLink.isHFileLink(hStoreFile.getPath().getName()));
            });

            region.getStore(FAMILY).getColdStoreFiles().forEach(hStoreFile -> {
                Assert.assertTrue(HFileLink.isHFileLink(hStoreFile.getPath().getName()));
            });
        });

        verifyRowCount(TEST_UTIL, tableName1, snapshotRows);

        // Looks the snapshot up by its own name used as a regex and takes the first match. This
        // works because the generated names contain only letters, digits and hyphens.
        SnapshotInfo.SnapshotStats snapshotStats1 = SnapshotInfo.getSnapshotStats(
                TEST_UTIL.getConfiguration(),
                admin.listSnapshots(Pattern.compile(Bytes.toString(snapshot1))).get(0)
        );

        // With the cold compaction done, both store files referenced by snapshot1 must be counted
        // as archived, and none as MOB, corrupted or missing.
        Assert.assertEquals(2, snapshotStats1.getArchivedStoreFilesCount());
        Assert.assertEquals(0, snapshotStats1.getMobStoreFilesCount());
        Assert.assertEquals(2, snapshotStats1.getStoreFilesCount());
        Assert.assertEquals(0, snapshotStats1.getCorruptedStoreFilesCount());
        Assert.assertEquals(0, snapshotStats1.getMissingStoreFilesCount());

        // Only the first snapshot is deleted here; snapshot1 is left for tearDown's
        // deleteAllSnapshots.
        admin.deleteSnapshot(snapshot);
        admin.disableTable(tableName1);
        TEST_UTIL.deleteTable(tableName1);
    }

    @Test
    public void testRestoreLinkPathsOfLinksWithoutColdCompaction() throws Exception {
        SnapshotTestingUtils.createTableWithColdBoundary(TEST_UTIL, tableName1, this.getNumReplicas(), 1, "-100",
                new byte[][]{FAMILY});
        int snapshotRows = testRestoreLinkBaseOp(false);
        admin.snapshot(this.snapshot1, this.tableName1);
        // Shares its restore path with the previous test; each test deletes the directory before
        // finishing.
        String restoreDir = "/tmp/snapshot_restore_dir2";
        String[] args = new String[3];
        args[0] = restoreDir;
        args[1] = Bytes.toString(snapshot1);
        args[2] = String.valueOf(500);
        TestTableSnapshotInputFormat mrObj = new TestTableSnapshotInputFormat();
        HBaseFileSystemWrapper.getInstance().getHotFileSystem()
                .delete(new Path(TEST_UTIL.getConfiguration().get(MapreduceTestingShim.getMROutputDirProp())));
        mrObj.mainFun(TEST_UTIL.getConfiguration(), args);
        Scan scan = new Scan();
        TableSnapshotScanner tss = new TableSnapshotScanner(TEST_UTIL.getConfiguration(),
                HBaseFileSystemWrapper.getInstance().getHotRootDir(TEST_UTIL.getConfiguration()), new Path(restoreDir),
                Bytes.toString(snapshot1), scan, false);
        while (tss.next() != null) {
            rowCount++;
        }
        tss.close();
        Assert.assertEquals(500, rowCount);
        HBaseFileSystemWrapper.getInstance().getHotFileSystem().delete(new Path(restoreDir));
        admin.disableTable(tableName1);
        admin.restoreSnapshot(snapshot1);
        admin.enableTable(tableName1);
        verifyRowCount(TEST_UTIL, tableName1, snapshotRows);

        List<HRegion> regions = TEST_UTIL.getHBaseCluster().getRegions(tableName1);
        regions.forEach(region -> {
            Assert.assertEquals(1, region.getStore(FAMILY).getHotStoreFiles().size());
            Assert.assertEquals(1, region.getStore(FAMILY).getColdStoreFiles().size());

            region.getStore(FAMILY).getHotStoreFiles().forEach(hStoreFile -> {
                Assert.assertTrue(HFileLink.isHFileLink(hStoreFile.getPath().getName()));
            });

            region.getStore(FAMILY).getColdStoreFiles().forEach(hStoreFile -> {
                // Without a cold compaction, the cold file the snapshot refers to stays in place,
                // so restoring gives the region a real file rather than a link.
                Assert.assertFalse(HFileLink.isHFileLink(hStoreFile.getPath().getName()));
            });
        });

        verifyRowCount(TEST_UTIL, tableName1, snapshotRows);

        SnapshotInfo.SnapshotStats snapshotStats1 = SnapshotInfo.getSnapshotStats(
                TEST_UTIL.getConfiguration(),
                admin.listSnapshots(Pattern.compile(Bytes.toString(snapshot1))).get(0)
        );

        // Only one of the two store files counts as archived here, against two in the
        // cold-compacted case.
        Assert.assertEquals(1, snapshotStats1.getArchivedStoreFilesCount());
        Assert.assertEquals(0, snapshotStats1.getMobStoreFilesCount());
        Assert.assertEquals(2, snapshotStats1.getStoreFilesCount());
        Assert.assertEquals(0, snapshotStats1.getCorruptedStoreFilesCount());
        Assert.assertEquals(0, snapshotStats1.getMissingStoreFilesCount());


        admin.deleteSnapshot(snapshot);
        admin.disableTable(tableName1);
        TEST_UTIL.deleteTable(tableName1);
    }

    @Test
    public void testRestoreLinkPathsOfReferenceOfHFile() throws Exception {
        SnapshotTestingUtils.createTableWithColdBoundary(TEST_UTIL, tableName1, this.getNumReplicas(), 1, "-100",
                new byte[][]{FAMILY});
        // The major compaction after the helper's restore runs before
        // doSplitSnapshotAndCompactThenRestore switches compactions off and splits.
        int snapshotRows = testRestoreRefBaseOps(true);
        admin.majorCompact(tableName1);
        SnapshotTestingUtils.waitForCompactionToFinish(TEST_UTIL, tableName1);

        doSplitSnapshotAndCompactThenRestore(snapshotRows);

        String restoreDir = "/tmp/snapshot_restore_dir3";
        String[] args = new String[3];
        args[0] = restoreDir;
        args[1] = Bytes.toString(snapshot1);
        // 50 is the row total the helper's first snapshot captured and that the restore returned
        // the table to before snapshot1 was taken.
        args[2] = String.valueOf(50);
        TestTableSnapshotInputFormat mrObj = new TestTableSnapshotInputFormat();
        HBaseFileSystemWrapper.getInstance().getHotFileSystem()
                .delete(new Path(TEST_UTIL.getConfiguration().get(MapreduceTestingShim.getMROutputDirProp())));
        mrObj.mainFun(TEST_UTIL.getConfiguration(), args);
        Scan scan = new Scan();
        TableSnapshotScanner tss = new TableSnapshotScanner(TEST_UTIL.getConfiguration(),
                HBaseFileSystemWrapper.getInstance().getHotRootDir(TEST_UTIL.getConfiguration()), new Path(restoreDir),
                Bytes.toString(snapshot1), scan, false);
        while (tss.next() != null) {
            rowCount++;
        }
        tss.close();
        Assert.assertEquals(50, rowCount);
        HBaseFileSystemWrapper.getInstance().getHotFileSystem().delete(new Path(restoreDir));

        verifyRowCount(TEST_UTIL, tableName1, snapshotRows);
        List<HRegion> regions = TEST_UTIL.getHBaseCluster().getRegions(tableName1);
        regions.forEach(region -> {
            region.getStore(FAMILY).getHotStoreFiles().forEach(hStoreFile -> {
                LOG.info("Hot File: " + hStoreFile.getPath().getName());
                // Hot files may be either kind because both daughter references and links to
                // snapshot files can land in the hot store; any other file name fails.
                Assert.assertTrue(StoreFileInfo.isReference(hStoreFile.getPath().getName()) || HFileLink.isHFileLink(hStoreFile.getPath().getName()));
            });

            region.getStore(FAMILY).getColdStoreFiles().forEach(hStoreFile -> {
                LOG.info("Cold File: " + hStoreFile.getPath().getName());
                // The cold store must hold only reference files here; a link or plain HFile fails
                // the test.
                Assert.assertTrue(StoreFileInfo.isReference(hStoreFile.getPath().getName()));
            });
        });

        SnapshotInfo.SnapshotStats snapshotStats1 = SnapshotInfo.getSnapshotStats(
                TEST_UTIL.getConfiguration(),
                admin.listSnapshots(Pattern.compile(Bytes.toString(snapshot1))).get(0)
        );

        // None of snapshot1's store files are archived, and exactly one store file is counted in
        // total.
        Assert.assertEquals(0, snapshotStats1.getArchivedStoreFilesCount());
        Assert.assertEquals(0, snapshotStats1.getMobStoreFilesCount());
        Assert.assertEquals(1, snapshotStats1.getStoreFilesCount());
        Assert.assertEquals(0, snapshotStats1.getCorruptedStoreFilesCount());
        Assert.assertEquals(0, snapshotStats1.getMissingStoreFilesCount());

        // Both snapshots were created in this test, so both are deleted before the table is
        // dropped.
        admin.deleteSnapshot(this.snapshot);
        admin.deleteSnapshot(this.snapshot1);
        admin.disableTable(tableName1);
        TEST_UTIL.deleteTable(tableName1);
    }

    @Test
    public void testRestoreLinkPathsOfReferenceOfHFileWithoutColdCompaction() throws Exception {
        SnapshotTestingUtils.createTableWithColdBoundary(TEST_UTIL, tableName1, this.getNumReplicas(), 1, "-100",
                new byte[][]{FAMILY});
        int snapshotRows = testRestoreRefBaseOps(false);
        admin.majorCompact(tableName1);
        SnapshotTestingUtils.waitForCompactionToFinish(TEST_UTIL, tableName1);

        doSplitSnapshotAndCompactThenRestore(snapshotRows);

        String restoreDir = "/tmp/snapshot_restore_dir3";
        String[] args = new String[3];
        args[0] = restoreDir;
        args[1] = Bytes.toString(snapshot1);
        args[2] = String.valueOf(50);
        TestTableSnapshotInputFormat mrObj = new TestTableSnapshotInputFormat();
        HBaseFileSystemWrapper.getInstance().getHotFileSystem()
                .delete(new Path(TEST_UTIL.getConfiguration().get(MapreduceTestingShim.getMROutputDirProp())));
        mrObj.mainFun(TEST_UTIL.getConfiguration(), args);
        Scan scan = new Scan();
        TableSnapshotScanner tss = new TableSnapshotScanner(TEST_UTIL.getConfiguration(),
                HBaseFileSystemWrapper.getInstance().getHotRootDir(TEST_UTIL.getConfiguration()), new Path(restoreDir),
                Bytes.toString(snapshot1), scan, false);
        while (tss.next() != null) {
            rowCount++;
        }
        tss.close();
        Assert.assertEquals(50, rowCount);
        HBaseFileSystemWrapper.getInstance().getHotFileSystem().delete(new Path(restoreDir));

        verifyRowCount(TEST_UTIL, tableName1, snapshotRows);
        List<HRegion> regions = TEST_UTIL.getHBaseCluster().getRegions(tableName1);
        regions.forEach(region -> {
            region.getStore(FAMILY).getHotStoreFiles().forEach(hStoreFile -> {
                LOG.info("Hot File: " + hStoreFile.getPath().getName());
                Assert.assertTrue(StoreFileInfo.isReference(hStoreFile.getPath().getName()) || HFileLink.isHFileLink(hStoreFile.getPath().getName()));
            });

            region.getStore(FAMILY).getColdStoreFiles().forEach(hStoreFile -> {
                LOG.info("Cold File: " + hStoreFile.getPath().getName());
                Assert.assertTrue(StoreFileInfo.isReference(hStoreFile.getPath().getName()) || HFileLink.isHFileLink(hStoreFile.getPath().getName()));
            });
        });

        SnapshotInfo.SnapshotStats snapshotStats1 = SnapshotInfo.getSnapshotStats(
                TEST_UTIL.getConfiguration(),
                admin.listSnapshots(Pattern.compile(Bytes.toString(snapshot1))).get(0)
        );

        Assert.assertEquals(0, snapshotStats1.getArchivedStoreFilesCount());
        Assert.assertEquals(0, snapshotStats1.getMobStoreFilesCount());
        // Three store files are counted when cold compaction is skipped, against one in the
        // cold-compacted variant.
        Assert.assertEquals(3, snapshotStats1.getStoreFilesCount());
        Assert.assertEquals(0, snapshotStats1.getCorruptedStoreFilesCount());
        Assert.assertEquals(0, snapshotStats1.getMissingStoreFilesCount());


        admin.deleteSnapshot(this.snapshot);
        admin.deleteSnapshot(this.snapshot1);
        admin.disableTable(tableName1);
        TEST_UTIL.deleteTable(tableName1);
    }

    @After
    public void tearDown() throws Exception {
        admin.compactionSwitch(true,
                admin.getRegionServers().stream().map(server -> server.getServerName()).collect(Collectors.toList()));
        SnapshotTestingUtils.deleteAllSnapshots(TEST_UTIL.getAdmin());
        SnapshotTestingUtils.deleteArchiveDirectory(TEST_UTIL);
    }

    // Compactions are switched off on all region servers before the split, so the daughter regions
    // keep their reference files when snapshot1 is taken. Compaction is then allowed once,
    // switched off again, and snapshot1 is restored, after which the row count must equal
    // snapshotRows. Compactions stay off when it returns.
    private void doSplitSnapshotAndCompactThenRestore(int snapshotRows) throws IOException, InterruptedException {
        admin.compactionSwitch(false,
                admin.getRegionServers().stream().map(server -> server.getServerName()).collect(Collectors.toList()));
        TableDescriptor originalTableDesc = admin.getDescriptor(tableName1);
        // Splitting is enabled explicitly on the descriptor before the split request.
        TableDescriptor modifiedTableDesc = TableDescriptorBuilder.newBuilder(originalTableDesc).setSplitEnabled(true).build();
        admin.modifyTable(modifiedTableDesc);

        // The split point is the four-byte big-endian encoding of the int 20, not the string "20".
        admin.split(tableName1, Bytes.toBytes(20));
        // Polls for up to 30 seconds until the table reports exactly two regions; the boolean
        // result is not checked.
        waitForSplit(30000L, tableName1, 2);
        admin.snapshot(snapshot1, this.tableName1);
        Path snapshotsDir = SnapshotDescriptionUtils.getSnapshotsDir(HBaseFileSystemWrapper.getInstance()
                .getHotRootDir(TEST_UTIL.getConfiguration()));
        Path snapshotDir = new Path(snapshotsDir, Bytes.toString(snapshot1));
        // This local shadows the snapshot field and holds the protobuf description of snapshot1
        // read from the hot file system.
        SnapshotProtos.SnapshotDescription snapshot =
                SnapshotDescriptionUtils.readSnapshotInfo(HBaseFileSystemWrapper.getInstance().getHotFileSystem(),
                        snapshotDir);
        SnapshotManifest manifest = SnapshotManifest.open(TEST_UTIL.getConfiguration(),
                HBaseFileSystemWrapper.getInstance().getHotFileSystem(), snapshotDir, snapshot);
        // Walks region, then family, then store file in the manifest and only logs each file name;
        // nothing is asserted here.
        manifest.getRegionManifests().forEach(snapshotRegionManifest -> {
            snapshotRegionManifest.getFamilyFilesList().forEach(familyFiles -> {
                familyFiles.getStoreFilesList().forEach(storeFile -> {
                    LOG.info("Snapshot File: " + storeFile.getName());
                });
            });
        });

        // Compaction is allowed only long enough for this major compaction to rewrite the live
        // files, so snapshot1 then refers to files no longer current in the table.
        admin.compactionSwitch(true,
                admin.getRegionServers().stream().map(server -> server.getServerName()).collect(Collectors.toList()));
        admin.majorCompact(tableName1);
        SnapshotTestingUtils.waitForCompactionToFinish(TEST_UTIL, tableName1);
        // Fixed three-second pause after the compaction wait, before compactions are switched off
        // again.
        Thread.sleep(3000);
        admin.compactionSwitch(false,
                admin.getRegionServers().stream().map(server -> server.getServerName()).collect(Collectors.toList()));

        // Restoring snapshot1 brings back the daughter regions whose files were captured as
        // references before the compaction.
        admin.disableTable(this.tableName1);
        admin.restoreSnapshot(this.snapshot1);
        admin.enableTable(this.tableName1);

        verifyRowCount(TEST_UTIL, tableName1, snapshotRows);
    }

    // Loads 25 rows, flushes and compacts, loads more and snapshots, recording the live row count.
    // It then loads, flushes and compacts again, optionally compacts only the cold scope, and
    // loads more before restoring the snapshot. The returned count is what the table must show
    // after the restore, since later writes are discarded.
    private int testRestoreRefBaseOps(boolean shouldTriggerColdCompaction) throws IOException, InterruptedException {
        SnapshotTestingUtils.loadDataSimple(TEST_UTIL, tableName1, 25, 0, new byte[][]{FAMILY});
        admin.flush(tableName1);
        admin.majorCompact(tableName1);
        SnapshotTestingUtils.waitForCompactionToFinish(TEST_UTIL, tableName1);

        SnapshotTestingUtils.loadDataSimple(TEST_UTIL, tableName1, 50, 25, new byte[][]{FAMILY});
        admin.snapshot(this.snapshot, this.tableName1);
        int snapshotRows;
        try (Table table = TEST_UTIL.getConnection().getTable(tableName1)) {
            // The count is taken right after the snapshot with no writes in between, so it equals
            // what the snapshot holds.
            snapshotRows = countRows(table);
        }

        SnapshotTestingUtils.loadDataSimple(TEST_UTIL, tableName1, 75, 50, new byte[][]{FAMILY});
        admin.flush(tableName1);
        admin.majorCompact(tableName1);
        SnapshotTestingUtils.waitForCompactionToFinish(TEST_UTIL, tableName1);

		// With the flag set, an extra major compaction limited to the cold scope runs and is
		// waited on. This decides whether the cold files the snapshot refers to are moved to the
		// archive.
		if (shouldTriggerColdCompaction) {
			admin.majorCompact(tableName1, null, CompactType.NORMAL, CompactionScopeType.COLD);
			SnapshotTestingUtils.waitForCompactionToFinish(TEST_UTIL, tableName1);
		}

        // Rows written after the compactions exist only so the restore must drop them;
        // verifyRowCount later proves they are gone.
        SnapshotTestingUtils.loadDataSimple(TEST_UTIL, tableName1, 100, 75, new byte[][]{FAMILY});
        admin.disableTable(tableName1);
        admin.restoreSnapshot(this.snapshot);
        admin.enableTable(tableName1);
        return snapshotRows;
    }

    // Same sequence as testRestoreRefBaseOps, but with loadData and larger row counts; the link
    // tests expect the snapshot to hold 500 rows.
    private int testRestoreLinkBaseOp(boolean shouldTriggerColdCompaction) throws IOException, InterruptedException {
        SnapshotTestingUtils.loadData(TEST_UTIL, tableName1, 250, new byte[][]{FAMILY});
        admin.flush(tableName1);
        admin.majorCompact(tableName1);
        SnapshotTestingUtils.waitForCompactionToFinish(TEST_UTIL, tableName1);

        SnapshotTestingUtils.loadData(TEST_UTIL, tableName1, 500, 250, new byte[][]{FAMILY});
        admin.snapshot(this.snapshot, this.tableName1);
        int snapshotRows;
        try (Table table = TEST_UTIL.getConnection().getTable(tableName1)) {
            snapshotRows = countRows(table);
        }

        SnapshotTestingUtils.loadData(TEST_UTIL, tableName1, 750, 500, new byte[][]{FAMILY});
        admin.flush(tableName1);
        admin.majorCompact(tableName1);
        SnapshotTestingUtils.waitForCompactionToFinish(TEST_UTIL, tableName1);

        if (shouldTriggerColdCompaction) {
            admin.majorCompact(tableName1, null, CompactType.NORMAL, CompactionScopeType.COLD);
            SnapshotTestingUtils.waitForCompactionToFinish(TEST_UTIL, tableName1);
        }

        SnapshotTestingUtils.loadData(TEST_UTIL, tableName1, 1000, 750, new byte[][]{FAMILY});
        admin.disableTable(tableName1);
        admin.restoreSnapshot(this.snapshot);
        admin.enableTable(tableName1);
        return snapshotRows;
    }

    // Polls the region list every 250 ms and returns true as soon as the count equals
    // expectedRegionCount exactly; a larger count keeps it waiting. It returns false once timeout
    // milliseconds pass, or if any Throwable, including an interrupt during the sleep, escapes the
    // loop.
    private boolean waitForSplit(long timeout, TableName tableName, int expectedRegionCount) {
        long start = System.currentTimeMillis();
        try {
            do {
                List<HRegionInfo> regions = admin.getTableRegions(tableName);
                if (regions.size() == expectedRegionCount) {
                    return true;
                }

                // The deadline is checked after the region count, so one last check still happens
                // even if the sleep ran past the deadline. For example, with a 30000 ms timeout it
                // gives up on the first poll after start plus 30000.
                if (System.currentTimeMillis() > (start + timeout)) {
                    break;
                }

                Thread.sleep(250);
            } while (true);
        } catch (Throwable t) {
            // failed
        }

        return false;
    }
}
