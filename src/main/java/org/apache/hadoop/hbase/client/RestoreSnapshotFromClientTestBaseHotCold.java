/*
 * Gives snapshot-restore test subclasses one mini cluster per test class, with hot/cold separation
 * and the skipping of unnecessary cold files switched on in its configuration before startup, and
 * shuts it down after the last test. Each test gets an Admin from the shared utility, and
 * verifyRowCount asserts row counts through countRows. A subclass can override countRows or
 * getNumReplicas, and an override of countRows changes what verifyRowCount checks.
 */
package org.apache.hadoop.hbase.client;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Base of snapshot restore tests on a mini cluster with hot/cold separation on and unnecessary cold
 * files skipped by compactions.
 */
public class RestoreSnapshotFromClientTestBaseHotCold {
  protected static final HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();

  protected final byte[] FAMILY = Bytes.toBytes("cf");
  protected Admin admin;

  @BeforeClass
  public static void setupCluster() throws Exception {
    Configuration conf = TEST_UTIL.getConfiguration();
    conf.setBoolean("hbase.fs.hot.cold.enabled", true);
    conf.setBoolean("hbase.compaction.skip.unnecessary.cold.files.enabled", true);
    TEST_UTIL.startMiniCluster();
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    TEST_UTIL.shutdownMiniCluster();
  }

  @Before
  public void setup() throws Exception {
    admin = TEST_UTIL.getAdmin();
  }

  protected int getNumReplicas() {
    return 1;
  }

  protected void verifyRowCount(HBaseTestingUtility util, TableName tableName, long expectedRows)
      throws IOException {
    // Only the table is closed after counting; the connection comes from util, which keeps it for
    // later calls.
    try (Table table = util.getConnection().getTable(tableName)) {
      Assert.assertEquals(expectedRows, countRows(table));
    }
  }

  protected int countRows(Table table) throws IOException {
    return HBaseTestingUtility.countRows(table);
  }
}
