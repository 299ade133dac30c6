// Stand-in for the cluster's store: the memstore and the store files of one family of a region,
// hot files in the store dir and cold ones in its counterpart under the cold root.
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.CompactionScopeType;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hadoop.hbase.io.HFileLink;
import org.apache.hadoop.hbase.util.HotColdUtils;

public class HStore {
  private final Configuration conf;
  private final ColumnFamilyDescriptor family;
  private final Path hotDir;
  private final Path coldDir;
  private final List<Cell> memstore = new ArrayList<>();
  private final List<HStoreFile> hotFiles = new ArrayList<>();
  private final List<HStoreFile> coldFiles = new ArrayList<>();

  /** Opens the store whose hot dir is given, loading the files of both dirs. */
  public HStore(Configuration conf, Path hotDir, ColumnFamilyDescriptor family) throws IOException {
    this.conf = conf;
    this.family = family;
    this.hotDir = hotDir;
    this.coldDir = HotColdUtils.toColdPath(hotDir, conf);
    load(hotDir, hotFiles);
    load(coldDir, coldFiles);
  }

  private void load(Path dir, List<HStoreFile> files) throws IOException {
    FileSystem fs = dir.getFileSystem(conf);
    fs.mkdirs(dir);
    for (FileStatus status : fs.listStatus(dir)) {
      files.add(new HStoreFile(conf, status.getPath()));
    }
  }

  public FileSystem getFileSystem() throws IOException {
    return HBaseFileSystemWrapper.getInstance().getHotFileSystem();
  }

  public FileSystem getColdFileSystem() throws IOException {
    return HBaseFileSystemWrapper.getInstance().getColdFileSystem();
  }

  public Collection<HStoreFile> getHotStoreFiles() {
    return new ArrayList<>(hotFiles);
  }

  public Collection<HStoreFile> getColdStoreFiles() {
    return new ArrayList<>(coldFiles);
  }

  public int getStoreHotfilesCount() {
    return hotFiles.size();
  }

  public int getStoreColdfilesCount() {
    return coldFiles.size();
  }

  public int getStorefilesCount() {
    return hotFiles.size() + coldFiles.size();
  }

  void add(Cell cell) {
    memstore.add(cell);
  }

  /** Writes the memstore to a new hot file. */
  void flush() throws IOException {
    if (!memstore.isEmpty()) {
      hotFiles.add(new HStoreFile(conf,
          HStoreFile.write(hotDir.getFileSystem(conf), hotDir, Cell.newest(memstore))));
      memstore.clear();
    }
  }

  /** Moves a store file into the hot dir. */
  Path bulkLoadHFile(Path file) throws IOException {
    // The file keeps its own name in the store, unlike HBase, which gives each bulk-loaded file a
    // new unique name.
    Path loaded = new Path(hotDir, file.getName());
    if (!hotDir.getFileSystem(conf).rename(file, loaded)) {
      throw new IOException("Could not load " + file);
    }
    hotFiles.add(new HStoreFile(conf, loaded));
    return loaded;
  }

  /** The memstore's cells and those of the hot files, and of the cold files too unless hotOnly. */
  List<Cell> read(boolean hotOnly) throws IOException {
    List<Cell> cells = new ArrayList<>(memstore);
    for (HStoreFile file : hotFiles) {
      cells.addAll(file.read());
    }
    if (!hotOnly) {
      for (HStoreFile file : coldFiles) {
        cells.addAll(file.read());
      }
    }
    return cells;
  }

  /**
   * Major compaction: rewrites the input files into at most one hot and one cold file, by the
   * family's cold boundary, and archives the inputs. The inputs are the cold files for scope COLD;
   * otherwise all files, but for plain cold files that are all still cold when
   * hbase.compaction.skip.unnecessary.cold.files.enabled is set.
   */
  public void compact(CompactionScopeType scope) throws IOException {
    boolean skip = conf.getBoolean("hbase.compaction.skip.unnecessary.cold.files.enabled", false);
    List<HStoreFile> hotInput =
        scope == CompactionScopeType.COLD ? new ArrayList<>() : new ArrayList<>(hotFiles);
    List<HStoreFile> coldInput = new ArrayList<>();
    List<Cell> cells = new ArrayList<>();
    for (HStoreFile file : hotInput) {
      cells.addAll(file.read());
    }
    for (HStoreFile file : coldFiles) {
      List<Cell> fileCells = file.read();
      if (scope == CompactionScopeType.COLD || !skip
          || !StoreFileInfo.isHFile(file.getPath().getName())
          || !fileCells.stream().allMatch(this::isCold)) {
        coldInput.add(file);
        cells.addAll(fileCells);
      }
    }
    if (hotInput.isEmpty() && coldInput.isEmpty()) {
      return;
    }
    List<Cell> hot = new ArrayList<>();
    List<Cell> cold = new ArrayList<>();
    for (Cell cell : Cell.newest(cells)) {
      (isCold(cell) ? cold : hot).add(cell);
    }
    for (HStoreFile file : hotInput) {
      HFileLink.archive(conf, file.getPath(), false);
    }
    for (HStoreFile file : coldInput) {
      HFileLink.archive(conf, file.getPath(), true);
    }
    hotFiles.removeAll(hotInput);
    coldFiles.removeAll(coldInput);
    if (!hot.isEmpty()) {
      hotFiles.add(new HStoreFile(conf, HStoreFile.write(hotDir.getFileSystem(conf), hotDir, hot)));
    }
    if (!cold.isEmpty()) {
      coldFiles.add(new HStoreFile(conf,
          HStoreFile.write(coldDir.getFileSystem(conf), coldDir, cold)));
    }
  }

  /** A cell is cold, with separation on, once it is as old as the boundary's seconds. */
  private boolean isCold(Cell cell) {
    String boundary = family.getColdBoundary();
    return conf.getBoolean("hbase.fs.hot.cold.enabled", false) && boundary != null
        && !boundary.isEmpty()
        && System.currentTimeMillis() - cell.getTimestamp() >= Long.parseLong(boundary) * 1000;
  }
}
