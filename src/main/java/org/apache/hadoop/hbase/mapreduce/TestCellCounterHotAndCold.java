/*
 * Checks the CellCounter MapReduce job against a table with hot and cold separation turned on. The
 * class setup starts a mini cluster with the feature enabled and creates a table with two
 * families, giving col_fam1 a cold boundary of "0". It writes three rows, then flushes and
 * compacts them. The test runs CellCounter twice into the same local output directory, once over
 * all data and once with "--hotonly". After each run it reads the totals from the reducer file,
 * then deletes the directory so the next run can write there.
 */
package org.apache.hadoop.hbase.mapreduce;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.testclassification.HotColdSeparationTests;
import org.apache.hadoop.hbase.testclassification.LargeTests;
import org.apache.hadoop.hbase.testclassification.MapReduceTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category({ MapReduceTests.class,  LargeTests.class, HotColdSeparationTests.class  })
public class TestCellCounterHotAndCold {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
          HBaseClassTestRule.forClass(TestCellCounterHotAndCold.class);

  private static final HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
  private static final String TABLE_NAME = "testCellCounter";
  private static final String COL_FAM1 = "col_fam1";
  private static final String COL_FAM2 = "col_fam2";
  private static final String COL = "c1";
  private static final int TOTAL_ROWS = 3;
  private static final int ROWS_WITH_ONE_COL = 1;
  private static Path FQ_OUTPUT_DIR;
  private static final String OUTPUT_DIR = "target" + File.separator + "test-data" + File.separator
          + "output";

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // enable hot and cold separation
    Configuration conf = TEST_UTIL.getConfiguration();
    conf.setBoolean("hbase.fs.hot.cold.enabled", true);
    TEST_UTIL.startMiniCluster();
    // The path is qualified against the local filesystem so the job writes where
    // assertExpectedResult reads with plain java.io files.
    FQ_OUTPUT_DIR = new Path(OUTPUT_DIR).makeQualified(new LocalFileSystem());
    // Removes output left from an earlier run, because a Hadoop file output job refuses to write
    // into a directory that already exists.
    FileUtil.fullyDelete(new File(OUTPUT_DIR));

    ColumnFamilyDescriptor col1 = ColumnFamilyDescriptorBuilder.newBuilder(Bytes.toBytes(COL_FAM1))
            .setColdBoundary("0").build();
    ColumnFamilyDescriptor col2 = ColumnFamilyDescriptorBuilder.of(COL_FAM2);
    TableDescriptor htd = TableDescriptorBuilder.newBuilder(TableName.valueOf(TABLE_NAME))
            .setColumnFamily(col1)
            .setColumnFamily(col2)
            .build();
    TEST_UTIL.getAdmin().createTable(htd);
    Table table = TEST_UTIL.getConnection().getTable(TableName.valueOf(TABLE_NAME));
    writeRows(table, TOTAL_ROWS, ROWS_WITH_ONE_COL);
    table.close();
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
  }

  @Test
  public void testCellCounterHotCold() throws Exception {
    String[] args = { TABLE_NAME, FQ_OUTPUT_DIR.toString()};
    runCount(args);
    // With 3 rows and 1 single-column row, this expects 3 rows and 3 + 3 - 1 = 5 qualifiers: row0
    // and row1 have two cells each and row2 has one.
    assertExpectedResult(TOTAL_ROWS, TOTAL_ROWS + TOTAL_ROWS - ROWS_WITH_ONE_COL);

    args = new String[]{ TABLE_NAME, FQ_OUTPUT_DIR.toString(), "--hotonly"};
    runCount(args);
    // Only the col_fam2 cells of row0 and row1 are expected to count as hot, giving 2 rows and 2
    // qualifiers; every col_fam1 cell falls under its cold boundary.
    assertExpectedResult(TOTAL_ROWS - 1, TOTAL_ROWS - 1);
  }

  private boolean runCount(String[] args) throws Exception {
    // The tool gets a copy of the cluster configuration, so options it sets do not leak back into
    // TEST_UTIL.
    int status = ToolRunner.run(new Configuration(TEST_UTIL.getConfiguration()), new CellCounter(),
            args);
    return status == 0;
  }

  private static void assertExpectedResult(int expectedRowCount, int expectedCellCount)
          throws IOException {
    try {
      // Read and validate the content of CellCounter output on file system
      String data = "";
      FileInputStream inputStream =
              new FileInputStream(OUTPUT_DIR + File.separator + "part-r-00000");
      data = IOUtils.toString(inputStream);
      inputStream.close();
      //     verify the count of total rows
      Assert.assertTrue(data.contains("Total ROWS\t" + expectedRowCount));
      //     verify the count of total Qualifiers.
      Assert.assertTrue(data.contains("Total Qualifiers across all Rows\t" + expectedCellCount));
    } finally {
      // Runs even when an assertion fails, so the output directory is always gone before the next
      // CellCounter run.
      FileUtil.fullyDelete(new File(OUTPUT_DIR));
    }
  }

  // Write rows with 2 qualifiers(columns) each in two column families for
  // totalRows - rowsWithOneCol rows, and 1 qualifier(column) each for the rest of the rows
  private static void writeRows(Table t, int totalRows, int rowsWithOneCol) throws IOException {
    byte[] family1 = Bytes.toBytes(COL_FAM1);
    byte[] family2 = Bytes.toBytes(COL_FAM2);
    byte[] value = Bytes.toBytes("value");
    byte[] col = Bytes.toBytes(COL);
    ArrayList<Put> rowsUpdate = new ArrayList<>();
    int i;
    // Both loops share i: with totalRows 3 and rowsWithOneCol 1, this loop writes row0 and row1
    // with one cell in each family, and the next writes row2 with col_fam1 only.
    for (i = 0; i < totalRows - rowsWithOneCol; i++) {
      byte[] row = Bytes.toBytes("row" + i);
      Put put = new Put(row);
      put.addColumn(family1, col, value);
      put.addColumn(family2, col, value);
      rowsUpdate.add(put);
    }
    for (; i < totalRows; i++) {
      byte[] row = Bytes.toBytes("row" + i);
      Put put = new Put(row);
      put.addColumn(family1, col, value);
      rowsUpdate.add(put);
    }
    // The flush and the major compaction must follow the put, so the stored files exist before the
    // counters scan them.
    t.put(rowsUpdate);
    //flush all to cold file
    TEST_UTIL.flush(t.getName());
    //triger compaction to update files temperature
    TEST_UTIL.compact(t.getName(), true);
  }

}
