// Stand-in for the cluster's table split: one region's row range [startRow, endRow) of a table
// or of a snapshot.
package org.apache.hadoop.hbase.mapreduce;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;

public class TableSplit extends InputSplit implements Writable {
  private String region;
  private byte[] startRow;
  private byte[] endRow;

  public TableSplit() {
  }

  public TableSplit(String region, byte[] startRow, byte[] endRow) {
    this.region = region;
    this.startRow = startRow;
    this.endRow = endRow;
  }

  /** The encoded name of the region. */
  public String getRegion() {
    return region;
  }

  public boolean containsRow(byte[] row) {
    return Bytes.compareTo(row, startRow) >= 0
        && (endRow.length == 0 || Bytes.compareTo(row, endRow) < 0);
  }

  @Override
  public long getLength() {
    return 0;
  }

  @Override
  public String[] getLocations() {
    // This stub gives no hosts, where HBase names the server that holds the region.
    return new String[0];
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeUTF(region);
    Bytes.writeByteArray(out, startRow);
    Bytes.writeByteArray(out, endRow);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    region = in.readUTF();
    startRow = Bytes.readByteArray(in);
    endRow = Bytes.readByteArray(in);
  }
}
