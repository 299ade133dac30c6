// Stand-in for the cluster's result: the cells read from one row.
package org.apache.hadoop.hbase.client;

import java.util.List;

import org.apache.hadoop.hbase.Cell;

public class Result {
  private final List<Cell> cells;

  public Result(List<Cell> cells) {
    this.cells = cells;
  }

  public byte[] getRow() {
    // Throws when empty; HBase returns null.
    return cells.get(0).getRow();
  }

  public int size() {
    return cells.size();
  }
}
