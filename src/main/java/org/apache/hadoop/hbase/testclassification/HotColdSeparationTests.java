package org.apache.hadoop.hbase.testclassification;

/**
 * Category marker for tests of hot/cold storage separation.
 */
public interface HotColdSeparationTests {
}
