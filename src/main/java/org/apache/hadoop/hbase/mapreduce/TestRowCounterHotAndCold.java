package org.apache.hadoop.hbase.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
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
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks RowCounter against the same data shape with and without the hot-only option.
 */
@Category({ MapReduceTests.class,  LargeTests.class, HotColdSeparationTests.class  })
public class TestRowCounterHotAndCold {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
          HBaseClassTestRule.forClass(TestRowCounterHotAndCold.class);
  private static final Logger LOG = LoggerFactory.getLogger(TestRowCounterHotAndCold.class);
  private final static HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();
  private static final String TABLE_NAME = "testRowCounter";
  private static final String COL_FAM1 = "col_fam1";
  private static final String COL_FAM2 = "col_fam2";
  private static final String COL = "c1";
  // Two column families. 3 total rows 1 has a single column, 2 have two columns each
  private static final int TOTAL_ROWS = 3;
  private static final int ROWS_WITH_ONE_COL = 1;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // enable hot and cold separation
    Configuration conf = TEST_UTIL.getConfiguration();
    conf.setBoolean("hbase.fs.hot.cold.enabled", true);
    TEST_UTIL.startMiniCluster();

    ColumnFamilyDescriptor col1 = ColumnFamilyDescriptorBuilder.newBuilder(Bytes.toBytes(COL_FAM1))
            .setColdBoundary("0").build();
    ColumnFamilyDescriptor col2 = ColumnFamilyDescriptorBuilder.of(COL_FAM2);
    TableDescriptor htd = TableDescriptorBuilder.newBuilder(TableName.valueOf(TABLE_NAME))
            .setColumnFamily(col1)
            .setColumnFamily(col2)
            .build();
    TEST_UTIL.getAdmin().createTable(htd);
    Table table = TEST_UTIL.getConnection().getTable(TableName.valueOf(TABLE_NAME));
    // Add rows
    writeRows(table, TOTAL_ROWS, ROWS_WITH_ONE_COL);
    table.close();
  }


  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
  }

  /**
   * Test a case when no column was specified in command line arguments.
   */
  @Test
  public void testRowCounterHotCold() throws Exception {
    // No column given, so every row counts whatever its family.
    String [] args = new String[] { TABLE_NAME };
    runRowCount(args, TOTAL_ROWS);

    args = new String[] { TABLE_NAME, "--hotonly"};
    // Hot-only leaves 2 of the 3 rows; with these rows that matches only the two-column rows,
    // which also hold data in the family without a cold boundary.
    runRowCount(args, TOTAL_ROWS - 1);
  }

  /**
   * Run the RowCounter map reduce job and verify the row count.
   *
   * @param args the command line arguments to be used for rowcounter job.
   * @param expectedCount the expected row count (result of map reduce job).
   * @throws Exception in case of any unexpected error.
   */
  private void runRowCount(String[] args, int expectedCount) throws Exception {
    RowCounter rowCounter = new RowCounter();
    rowCounter.setConf(TEST_UTIL.getConfiguration());
    // Extends by one slot so the expected count is passed to the tool, which then reports failure
    // when the count differs.
    args = Arrays.copyOf(args, args.length + 1);
    args[args.length - 1] = "--expectedCount=" + expectedCount;

    long start = System.currentTimeMillis();
    int result = rowCounter.run(args);
    long duration = System.currentTimeMillis() - start;
    LOG.debug("row count duration (ms): " + duration);
    // A nonzero result covers both job failure and a count mismatch.
    Assert.assertTrue(result == 0);
  }

  /**
   * Writes TOTAL_ROWS number of distinct rows in to the table. Few rows have
   * two columns, Few have one.
   * @param t the table to write to
   * @param totalRows  number of rows expected
   * @param rowsWithOneCol  number of rows which have only one column.
   */
  private static void writeRows(Table t, int totalRows, int rowsWithOneCol) throws IOException {
    byte[] family1 = Bytes.toBytes(COL_FAM1);
    byte[] family2 = Bytes.toBytes(COL_FAM2);
    byte[] value = Bytes.toBytes("value");
    byte[] col = Bytes.toBytes(COL);
    ArrayList<Put> rowsUpdate = new ArrayList<>();
    // write few rows with two columns
    int i = 0;
    // The first totalRows - rowsWithOneCol rows get a cell in each family; with 3 and 1 that is
    // row0 and row1.
    for (; i < totalRows - rowsWithOneCol; i++) {
      byte[] row = Bytes.toBytes("row" + i);
      Put put = new Put(row);
      put.addColumn(family1, col, value);
      put.addColumn(family2, col, value);
      rowsUpdate.add(put);
    }

    // write few rows with only one column
    for (; i < totalRows; i++) {
      byte[] row = Bytes.toBytes("row" + i);
      Put put = new Put(row);
      put.addColumn(family1, col, value);
      rowsUpdate.add(put);
    }
    // write the rows
    t.put(rowsUpdate);
    //flush all to cold file
    TEST_UTIL.flush(t.getName());
    //triger compaction to update files temperature
    TEST_UTIL.compact(t.getName(), true);
  }

}
