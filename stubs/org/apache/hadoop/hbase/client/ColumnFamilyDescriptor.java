// Stand-in for the cluster's column family descriptor.
package org.apache.hadoop.hbase.client;

import java.io.Serializable;

public class ColumnFamilyDescriptor implements Serializable {
  private final String name;
  private final String coldBoundary;
  private final int scope;

  ColumnFamilyDescriptor(String name, String coldBoundary, int scope) {
    this.name = name;
    this.coldBoundary = coldBoundary;
    this.scope = scope;
  }

  public String getNameAsString() {
    return name;
  }

  /** Seconds after which a cell is cold; null or empty when the family keeps all cells hot. */
  public String getColdBoundary() {
    return coldBoundary;
  }

  /** The replication scope: 0 for none, 1 when the family is replicated to every peer. */
  public int getScope() {
    return scope;
  }
}
