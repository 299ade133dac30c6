// Stand-in for the cluster's region: one store per family under the region's dir. Flushes and
// compactions run at once in the caller's thread.
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.CompactionScopeType;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.HotColdUtils;

public class HRegion {
  private final HRegionInfo regionInfo;
  private final Map<String, HStore> stores = new LinkedHashMap<>();

  public HRegion(Configuration conf, HRegionInfo regionInfo, TableDescriptor desc)
      throws IOException {
    this.regionInfo = regionInfo;
    Path regionDir = new Path(CommonFSUtils.getTableDir(
      HBaseFileSystemWrapper.getInstance().getHotRootDir(conf), regionInfo.getTable()),
      regionInfo.getEncodedName());
    for (ColumnFamilyDescriptor family : desc.getColumnFamilies()) {
      stores.put(family.getNameAsString(),
        new HStore(conf, new Path(regionDir, family.getNameAsString()), family));
    }
  }

  public HRegionInfo getRegionInfo() {
    return regionInfo;
  }

  public HStore getStore(byte[] family) {
    return stores.get(Bytes.toString(family));
  }

  /**
   * Cells go only to the memstore. There is no write-ahead log as in HBase, so unflushed puts live
   * only in this object.
   */
  public synchronized void put(Put put) {
    for (Cell cell : put.getCells()) {
      // A family the table lacks gives a NullPointerException here, where HBase throws
      // NoSuchColumnFamilyException.
      getStore(cell.getFamily()).add(cell);
    }
  }

  public synchronized void flush() throws IOException {
    for (HStore store : stores.values()) {
      store.flush();
    }
  }

  /** Moves a store file into the family's store as a hot file; returns where it now lies. */
  public synchronized Path bulkLoadHFile(byte[] family, Path file) throws IOException {
    return getStore(family).bulkLoadHFile(file);
  }

  /** Major-compacts the family's store, or every store when family is null. */
  public synchronized void compact(byte[] family, CompactionScopeType scope) throws IOException {
    for (HStore store : family == null ? stores.values()
        : Collections.singletonList(getStore(family))) {
      store.compact(scope);
    }
  }

  /** The rows of this region that the scan reads; with HOT_ONLY set, from memstore and hot files. */
  public synchronized List<Result> scan(Scan scan) throws IOException {
    byte[] hotOnly = scan.getAttribute(HotColdUtils.HOT_ONLY);
    List<Cell> cells = new ArrayList<>();
    for (HStore store : stores.values()) {
      cells.addAll(store.read(hotOnly != null && Bytes.toBoolean(hotOnly)));
    }
    return toResults(cells, regionInfo, scan);
  }

  /** Groups the newest version of each column into rows, in the scan's order. */
  public static List<Result> toResults(Collection<Cell> cells, HRegionInfo regionInfo, Scan scan) {
    List<Result> results = new ArrayList<>();
    List<Cell> row = new ArrayList<>();
    for (Cell cell : Cell.newest(cells)) {
      if (!regionInfo.containsRow(cell.getRow()) || !scan.includes(cell)) {
        continue;
      }
      if (!row.isEmpty() && !Bytes.equals(row.get(0).getRow(), cell.getRow())) {
        results.add(new Result(row));
        row = new ArrayList<>();
      }
      row.add(cell);
    }
    if (!row.isEmpty()) {
      results.add(new Result(row));
    }
    if (scan.isReversed()) {
      Collections.reverse(results);
    }
    return results;
  }

  /** Nothing to wait for: flushes and compactions finish before their calls return. */
  public void waitForFlushesAndCompactions() {
  }

  /** Closing flushes the memstores. */
  public synchronized void close() throws IOException {
    flush();
  }
}
