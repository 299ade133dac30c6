// Stand-in for the cluster's scan: a row range (from the start row down to the stop row when
// reversed), the families to read and the attributes that the region server reads.
package org.apache.hadoop.hbase.client;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Implements Serializable so that TableMapReduceUtil can pass it through Java serialization.
 * HBase's Scan is not Serializable and travels in its protobuf form.
 */
public class Scan implements Serializable {
  private byte[] startRow = Bytes.EMPTY_BYTE_ARRAY;
  private byte[] stopRow = Bytes.EMPTY_BYTE_ARRAY;
  private boolean reversed;
  private final Set<String> families = new TreeSet<>();
  private final Map<String, byte[]> attributes = new HashMap<>();

  public Scan withStartRow(byte[] startRow) {
    this.startRow = startRow;
    return this;
  }

  public Scan withStopRow(byte[] stopRow) {
    this.stopRow = stopRow;
    return this;
  }

  public Scan setReversed(boolean reversed) {
    this.reversed = reversed;
    return this;
  }

  public boolean isReversed() {
    return reversed;
  }

  public Scan addFamily(byte[] family) {
    families.add(Bytes.toString(family));
    return this;
  }

  public Scan setAttribute(String name, byte[] value) {
    attributes.put(name, value);
    return this;
  }

  public byte[] getAttribute(String name) {
    return attributes.get(name);
  }

  /** Whether the scan reads rows from the range [startRow, endRow); an empty end is unbounded. */
  public boolean overlaps(byte[] startRow, byte[] endRow) {
    byte[] low = reversed ? stopRow : this.startRow;
    byte[] high = reversed ? this.startRow : stopRow;
    return (high.length == 0 || Bytes.compareTo(startRow, high) <= 0)
        && (endRow.length == 0 || Bytes.compareTo(low, endRow) < 0);
  }

  public boolean includes(Cell cell) {
    byte[] row = cell.getRow();
    int start = startRow.length == 0 ? 0 : Bytes.compareTo(row, startRow);
    int stop = stopRow.length == 0 ? 0 : Bytes.compareTo(row, stopRow);
    boolean inRange = reversed ? start <= 0 && (stopRow.length == 0 || stop > 0)
        : start >= 0 && (stopRow.length == 0 || stop < 0);
    return inRange && (families.isEmpty() || families.contains(Bytes.toString(cell.getFamily())));
  }
}
