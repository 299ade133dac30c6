// Stand-in for the cluster's region info: a table's key range [startKey, endKey) and the encoded
// name of the region's directory.
package org.apache.hadoop.hbase;

import java.io.Serializable;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.MD5Hash;

/**
 * Unlike HBase's HRegionInfo, this stub defines no equals or hashCode, so two infos count as equal
 * only when they are the same object.
 */
public class HRegionInfo implements Serializable {
  private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis());

  private final TableName table;
  private final byte[] startKey;
  private final byte[] endKey;
  private final String encodedName;
  private boolean split;

  public HRegionInfo(TableName table, byte[] startKey, byte[] endKey) {
    this.table = table;
    this.startKey = startKey;
    this.endKey = endKey;
    this.encodedName = MD5Hash.digest(Bytes.toBytes(
      table + "," + Arrays.toString(startKey) + "," + NEXT_ID.incrementAndGet())).toString();
  }

  public TableName getTable() {
    return table;
  }

  public byte[] getStartKey() {
    return startKey;
  }

  public byte[] getEndKey() {
    return endKey;
  }

  public String getEncodedName() {
    return encodedName;
  }

  /** Whether this is an offline split parent. */
  public boolean isSplit() {
    return split;
  }

  public void setSplit(boolean split) {
    this.split = split;
  }

  public boolean containsRow(byte[] row) {
    return Bytes.compareTo(row, startKey) >= 0
        && (endKey.length == 0 || Bytes.compareTo(row, endKey) < 0);
  }
}
