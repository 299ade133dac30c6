// Stand-in for the cluster's test category marker.
package org.apache.hadoop.hbase.testclassification;

public interface MediumTests {
}
