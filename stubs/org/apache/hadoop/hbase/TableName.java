// Stand-in for the cluster's table name; every table lives in the default namespace.
package org.apache.hadoop.hbase;

import java.io.Serializable;

public final class TableName implements Serializable {
  private final String name;

  private TableName(String name) {
    this.name = name;
  }

  /**
   * Unlike HBase, checks no name and splits off no namespace.
   */
  public static TableName valueOf(String name) {
    return new TableName(name);
  }

  public String getNameAsString() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TableName && ((TableName) o).name.equals(name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
