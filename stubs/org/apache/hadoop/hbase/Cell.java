// Stand-in for the cluster's cell: one value of one column of a row, at one timestamp.
package org.apache.hadoop.hbase;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * Unlike the library's Cell, an interface that exposes row, family, qualifier and value through
 * array, offset and length accessors, this stub is a final class holding whole arrays.
 */
public final class Cell {
  /** Rows ascending, then families and qualifiers ascending, then the newest version first. */
  public static final Comparator<Cell> COMPARATOR = Comparator
      .comparing(Cell::getRow, Bytes.BYTES_COMPARATOR)
      .thenComparing(Cell::getFamily, Bytes.BYTES_COMPARATOR)
      .thenComparing(Cell::getQualifier, Bytes.BYTES_COMPARATOR)
      .thenComparing(Comparator.comparingLong(Cell::getTimestamp).reversed());

  private final byte[] row;
  private final byte[] family;
  private final byte[] qualifier;
  private final long timestamp;
  private final byte[] value;

  public Cell(byte[] row, byte[] family, byte[] qualifier, long timestamp, byte[] value) {
    this.row = row;
    this.family = family;
    this.qualifier = qualifier == null ? Bytes.EMPTY_BYTE_ARRAY : qualifier;
    this.timestamp = timestamp;
    this.value = value;
  }

  public byte[] getRow() {
    return row;
  }

  public byte[] getFamily() {
    return family;
  }

  public byte[] getQualifier() {
    return qualifier;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void write(DataOutput out) throws IOException {
    Bytes.writeByteArray(out, row);
    Bytes.writeByteArray(out, family);
    Bytes.writeByteArray(out, qualifier);
    out.writeLong(timestamp);
    Bytes.writeByteArray(out, value);
  }

  public static Cell read(DataInput in) throws IOException {
    return new Cell(Bytes.readByteArray(in), Bytes.readByteArray(in), Bytes.readByteArray(in),
        in.readLong(), Bytes.readByteArray(in));
  }

  /** Sorts the cells and keeps one version, the newest, of each column of each row. */
  public static List<Cell> newest(Collection<Cell> cells) {
    List<Cell> sorted = new ArrayList<>(cells);
    sorted.sort(COMPARATOR);
    List<Cell> newest = new ArrayList<>();
    for (Cell c : sorted) {
      Cell last = newest.isEmpty() ? null : newest.get(newest.size() - 1);
      if (last == null || !Bytes.equals(last.row, c.row) || !Bytes.equals(last.family, c.family)
          || !Bytes.equals(last.qualifier, c.qualifier)) {
        newest.add(c);
      }
    }
    return newest;
  }
}
