// Stand-in for the cluster's byte array utility.
package org.apache.hadoop.hbase.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

public final class Bytes {
  public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
  public static final Comparator<byte[]> BYTES_COMPARATOR = Bytes::compareTo;

  private Bytes() {
  }

  public static byte[] toBytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  public static byte[] toBytes(int i) {
    return ByteBuffer.allocate(Integer.BYTES).putInt(i).array();
  }

  public static byte[] toBytes(boolean b) {
    return new byte[] { b ? (byte) -1 : 0 };
  }

  public static String toString(byte[] b) {
    return new String(b, StandardCharsets.UTF_8);
  }

  public static boolean toBoolean(byte[] b) {
    // Reads only the first byte; HBase rejects arrays whose length is not one.
    return b[0] != 0;
  }

  /** Compares as unsigned bytes, shorter first on a common prefix. */
  public static int compareTo(byte[] a, byte[] b) {
    for (int i = 0; i < Math.min(a.length, b.length); i++) {
      int c = (a[i] & 0xff) - (b[i] & 0xff);
      if (c != 0) {
        return c;
      }
    }
    return a.length - b.length;
  }

  public static boolean equals(byte[] a, byte[] b) {
    return Arrays.equals(a, b);
  }

  public static void writeByteArray(DataOutput out, byte[] b) throws IOException {
    // Fixed four-byte length, where HBase writes a vint.
    out.writeInt(b.length);
    out.write(b);
  }

  public static byte[] readByteArray(DataInput in) throws IOException {
    byte[] b = new byte[in.readInt()];
    in.readFully(b);
    return b;
  }
}
