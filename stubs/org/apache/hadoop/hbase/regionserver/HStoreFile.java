// Stand-in for the cluster's store file: cells written in order with DataOutputStream; or an empty
// link; or a reference, which holds the half (bottom: rows below the split row, top: the rest) and
// the split row of the file it refers to in the parent region.
package org.apache.hadoop.hbase.regionserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.io.HFileLink;
import org.apache.hadoop.hbase.util.Bytes;

public class HStoreFile {
  private final Configuration conf;
  private final Path path;

  public HStoreFile(Configuration conf, Path path) {
    this.conf = conf;
    this.path = path;
  }

  public Path getPath() {
    return path;
  }

  /** The cells of this file; a link or a reference reads the file behind it. */
  public List<Cell> read() throws IOException {
    Path regionDir = path.getParent().getParent();
    return read(conf, regionDir.getParent().getName(), regionDir.getName(),
      path.getParent().getName(), path.getName());
  }

  /** The cells of the file that a store of (table, region, family) holds under a name. */
  public static List<Cell> read(Configuration conf, String table, String region, String family,
      String name) throws IOException {
    Matcher reference = StoreFileInfo.REFERENCE.matcher(name);
    Matcher link = HFileLink.LINK.matcher(name);
    if (!reference.matches() && link.matches()) {
      return read(conf, link.group(1), link.group(2), family, link.group(3));
    }
    Path path = HFileLink.resolve(conf, table, region, family, name);
    if (path == null) {
      throw new FileNotFoundException(table + "/" + region + "/" + family + "/" + name);
    }
    FileSystem fs = path.getFileSystem(conf);
    if (!reference.matches()) {
      return readCells(fs, path);
    }
    boolean top;
    byte[] splitRow;
    try (DataInputStream in = fs.open(path)) {
      top = in.readBoolean();
      splitRow = Bytes.readByteArray(in);
    }
    List<Cell> half = new ArrayList<>();
    for (Cell cell : read(conf, table, reference.group(2), family, reference.group(1))) {
      if ((Bytes.compareTo(cell.getRow(), splitRow) >= 0) == top) {
        half.add(cell);
      }
    }
    return half;
  }

  public static List<Cell> readCells(FileSystem fs, Path path) throws IOException {
    try (DataInputStream in = fs.open(path)) {
      int count = in.readInt();
      List<Cell> cells = new ArrayList<>(count);
      for (int i = 0; i < count; i++) {
        cells.add(Cell.read(in));
      }
      return cells;
    }
  }

  /** Writes a reference to the top or bottom half of a file, split at splitRow. */
  public static void writeReference(FileSystem fs, Path path, boolean top, byte[] splitRow)
      throws IOException {
    // A reference is a boolean and the split row here, while HBase stores a reference as a
    // protobuf Reference message.
    try (DataOutputStream out = fs.create(path, false)) {
      out.writeBoolean(top);
      Bytes.writeByteArray(out, splitRow);
    }
  }

  /** Writes the cells, sorted, to a new store file in dir. */
  public static Path write(FileSystem fs, Path dir, Collection<Cell> cells) throws IOException {
    List<Cell> sorted = new ArrayList<>(cells);
    sorted.sort(Cell.COMPARATOR);
    Path path = new Path(dir, UUID.randomUUID().toString().replace("-", ""));
    // The file is a cell count followed by each cell's record, while HBase writes HFile blocks
    // with a trailer.
    try (DataOutputStream out = fs.create(path, false)) {
      out.writeInt(sorted.size());
      for (Cell cell : sorted) {
        cell.write(out);
      }
    }
    return path;
  }
}
