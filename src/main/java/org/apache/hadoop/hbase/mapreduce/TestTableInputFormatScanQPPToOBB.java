/*
 * Runs the reverse-scan check from the shared TestTableInputFormatScanBase, scanning from row
 * "qpp" down to row "obb". The base method's third argument, "obc", is passed unchanged. The class
 * rule sets this class's test timeout.
 */
package org.apache.hadoop.hbase.mapreduce;

import java.io.IOException;

import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.testclassification.MapReduceTests;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category({ MapReduceTests.class, MediumTests.class })
public class TestTableInputFormatScanQPPToOBB extends TestTableInputFormatScanBase {
  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
    HBaseClassTestRule.forClass(TestTableInputFormatScanQPPToOBB.class);

  /**
   * Reverse scan from row "qpp" down to row "obb".
   */
  @Test
  public void testScanQPPToOBB() throws IOException, InterruptedException, ClassNotFoundException {
    testReverseScan("qpp", "obb", "obc");
  }
}
