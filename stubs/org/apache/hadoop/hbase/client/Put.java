// Stand-in for the cluster's put: the cells to write to one row.
package org.apache.hadoop.hbase.client;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.Cell;

public class Put {
  private final byte[] row;
  private final List<Cell> cells = new ArrayList<>();

  public Put(byte[] row) {
    this.row = row;
  }

  public Put addColumn(byte[] family, byte[] qualifier, byte[] value) {
    // Stamped now, unlike HBase's LATEST_TIMESTAMP placeholder.
    cells.add(new Cell(row, family, qualifier, System.currentTimeMillis(), value));
    return this;
  }

  public byte[] getRow() {
    return row;
  }

  public List<Cell> getCells() {
    return cells;
  }
}
