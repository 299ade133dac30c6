/*
 * Checks CompactionTool.isItColdDir against three layouts of the hot and cold root directories: on
 * different hosts, cold nested inside hot, and hot nested inside cold. In each case a table path
 * under the cold root must be reported as cold. No cluster is started; only the shared
 * configuration and the path set are passed in.
 */
package org.apache.hadoop.hbase.regionserver;

import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.testclassification.HotColdSeparationTests;
import org.apache.hadoop.hbase.testclassification.RegionServerTests;
import org.apache.hadoop.hbase.testclassification.SmallTests;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category({ RegionServerTests.class, SmallTests.class, HotColdSeparationTests.class })
public class TestCompactionToolIsItCold {
  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestCompactionToolIsItCold.class);

  // Shared by all tests, so each test sets both root directories itself before calling the method
  // under test.
  private static Configuration conf;

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    conf = HBaseConfiguration.create();
    conf.setBoolean("hbase.fs.hot.cold.enabled", true);
  }

  @Test
  public void TestIsItColdDirMethod() {
    conf.set("hbase.rootdir", "hdfs://test/hbase");
    conf.set("hbase.cold.rootdir", "hdfs://test2/hbase/cold_fs");

    CompactionTool compactionTool = new CompactionTool();
    Set<Path> toCompactDirs = new HashSet<>();
    String path = "hdfs://test2/hbase/cold_fs/data/default/table_name";
    toCompactDirs.add(new Path(path));

    boolean result = compactionTool.isItColdDir(toCompactDirs, conf);
    Assert.assertTrue(result);
  }

  @Test
  public void TestIsItColdDirMethodColdDirContainsHotDir() {
    conf.set("hbase.rootdir", "hdfs://test/hbase");
    conf.set("hbase.cold.rootdir", "hdfs://test/hbase/cold_fs");

    CompactionTool compactionTool = new CompactionTool();
    Set<Path> toCompactDirs = new HashSet<>();
    String path = "hdfs://test/hbase/cold_fs/data/default/table_name";
    toCompactDirs.add(new Path(path));

    boolean result = compactionTool.isItColdDir(toCompactDirs, conf);
    Assert.assertTrue(result);
  }

  @Test
  public void TestIsItColdDirMethodHotDirContainsColdDir() {
    conf.set("hbase.rootdir", "hdfs://test/hbase/hot_fs");
    conf.set("hbase.cold.rootdir", "hdfs://test/hbase");

    CompactionTool compactionTool = new CompactionTool();
    Set<Path> toCompactDirs = new HashSet<>();
    String path = "hdfs://test/hbase/data/default/table_name";
    toCompactDirs.add(new Path(path));

    boolean result = compactionTool.isItColdDir(toCompactDirs, conf);
    Assert.assertTrue(result);
  }
}
