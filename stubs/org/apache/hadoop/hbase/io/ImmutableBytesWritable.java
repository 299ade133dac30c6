// Stand-in for the cluster's row key holder that table input formats hand to mappers.
package org.apache.hadoop.hbase.io;

/**
 * Has no equals or hashCode, unlike HBase's, which compare bytes.
 */
public class ImmutableBytesWritable {
  private final byte[] bytes;

  public ImmutableBytesWritable(byte[] bytes) {
    this.bytes = bytes;
  }

  public byte[] get() {
    return bytes;
  }
}
