// Stand-in for the cluster's snapshot test helpers.
package org.apache.hadoop.hbase.snapshot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos.SnapshotDescription;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.MD5Hash;

public final class SnapshotTestingUtils {
  private SnapshotTestingUtils() {
  }

  /**
   * Creates a table whose families have the cold boundary, split by hex digit into nRegions
   * (at most 16) regions, to spread loadData's rows. The stand-in keeps one replica per region.
   */
  public static void createTableWithColdBoundary(HBaseTestingUtility util, TableName tableName,
      int regionReplication, int nRegions, String coldBoundary, byte[][] families)
      throws IOException {
    TableDescriptorBuilder builder = TableDescriptorBuilder.newBuilder(tableName);
    for (byte[] family : families) {
      builder.setColumnFamily(
        ColumnFamilyDescriptorBuilder.newBuilder(family).setColdBoundary(coldBoundary).build());
    }
    byte[][] splitKeys = new byte[nRegions - 1][];
    for (int i = 0; i < splitKeys.length; i++) {
      splitKeys[i] = Bytes.toBytes(Integer.toHexString((i + 1) * 16 / nRegions));
    }
    util.getAdmin().createTable(builder.build(), splitKeys);
  }

  public static void loadData(HBaseTestingUtility util, TableName tableName, int rows,
      byte[][] families) throws IOException {
    loadData(util, tableName, rows, 0, families);
  }

  /** Puts rows [startRow, endRow), keyed by the MD5 hex of the row number. */
  public static void loadData(HBaseTestingUtility util, TableName tableName, int endRow,
      int startRow, byte[][] families) throws IOException {
    // Unlike HBase's helper, which first writes one row into each region before its other rows,
    // this stub writes only the given range, so a region can stay empty.
    load(util, tableName, startRow, endRow,
      i -> Bytes.toBytes(MD5Hash.digest(Bytes.toBytes(i)).toString()), families);
  }

  /** Puts rows [startRow, endRow), keyed by Bytes.toBytes of the row number. */
  public static void loadDataSimple(HBaseTestingUtility util, TableName tableName, int endRow,
      int startRow, byte[][] families) throws IOException {
    load(util, tableName, startRow, endRow, Bytes::toBytes, families);
  }

  private static void load(HBaseTestingUtility util, TableName tableName, int startRow,
      int endRow, IntFunction<byte[]> rowKey, byte[][] families) throws IOException {
    List<Put> puts = new ArrayList<>();
    for (int i = startRow; i < endRow; i++) {
      Put put = new Put(rowKey.apply(i));
      for (byte[] family : families) {
        put.addColumn(family, Bytes.toBytes("q"), Bytes.toBytes(i));
      }
      puts.add(put);
    }
    try (Table table = util.getConnection().getTable(tableName)) {
      table.put(puts);
    }
  }

  public static void waitForCompactionToFinish(HBaseTestingUtility util, TableName tableName) {
    for (HRegion region : util.getHBaseCluster().getRegions(tableName)) {
      region.waitForFlushesAndCompactions();
    }
  }

  public static void deleteAllSnapshots(Admin admin) throws IOException {
    for (SnapshotDescription snapshot : admin.listSnapshots(Pattern.compile(".*"))) {
      admin.deleteSnapshot(Bytes.toBytes(snapshot.getName()));
    }
  }

  public static void deleteArchiveDirectory(HBaseTestingUtility util) throws IOException {
    HBaseFileSystemWrapper wrapper = HBaseFileSystemWrapper.getInstance();
    for (Path root : new Path[] { wrapper.getHotRootDir(util.getConfiguration()),
        wrapper.getColdRootDir(util.getConfiguration()) }) {
      Path archive = new Path(root, "archive");
      archive.getFileSystem(util.getConfiguration()).delete(archive, true);
    }
  }
}
