// Stand-in for the cluster's store file links: an empty file named <table>=<region>-<hfile> that
// stands for the file <hfile> of that region's store of the same family, wherever it now lies.
package org.apache.hadoop.hbase.io;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hadoop.hbase.regionserver.StoreFileInfo;
import org.apache.hadoop.hbase.util.CommonFSUtils;

public final class HFileLink {
  /** Groups: table, region, the name of the linked file. */
  public static final Pattern LINK = Pattern.compile("^([^=]+)=([0-9a-f]{32})-(.+)$");

  private HFileLink() {
  }

  public static boolean isHFileLink(String name) {
    return LINK.matcher(name).matches();
  }

  /**
   * The table name is joined as given, while HBase turns a namespace's colon into '='.
   */
  public static String createHFileLinkName(String table, String region, String hfile) {
    return table + "=" + region + "-" + hfile;
  }

  /** A store dir, hot or cold, in the data dir or in the archive. */
  public static Path getStoreDir(Configuration conf, boolean cold, boolean archive, String table,
      String region, String family) {
    HBaseFileSystemWrapper wrapper = HBaseFileSystemWrapper.getInstance();
    Path root = cold ? wrapper.getColdRootDir(conf) : wrapper.getHotRootDir(conf);
    Path tableDir = CommonFSUtils.getTableDir(archive ? new Path(root, "archive") : root,
      TableName.valueOf(table));
    return new Path(tableDir, region + "/" + family);
  }

  /**
   * Finds the file that a store holds under a name: in the hot or cold data dir, else in the hot
   * or cold archive. Null when none has it.
   */
  public static Path resolve(Configuration conf, String table, String region, String family,
      String name) throws IOException {
    for (boolean archive : new boolean[] { false, true }) {
      for (boolean cold : new boolean[] { false, true }) {
        Path path = new Path(getStoreDir(conf, cold, archive, table, region, family), name);
        if (path.getFileSystem(conf).exists(path)) {
          return path;
        }
      }
    }
    return null;
  }

  /** Like resolve, but a link is followed to the file it stands for. */
  public static Path resolveTarget(Configuration conf, String table, String region, String family,
      String name) throws IOException {
    Matcher link = LINK.matcher(name);
    if (link.matches() && !StoreFileInfo.isReference(name)) {
      return resolveTarget(conf, link.group(1), link.group(2), family, link.group(3));
    }
    return resolve(conf, table, region, family, name);
  }

  public static boolean isArchived(Configuration conf, Path path) {
    HBaseFileSystemWrapper wrapper = HBaseFileSystemWrapper.getInstance();
    return path.toString().startsWith(new Path(wrapper.getHotRootDir(conf), "archive") + "/")
        || path.toString().startsWith(new Path(wrapper.getColdRootDir(conf), "archive") + "/");
  }

  /** Moves a file of a store dir, hot or cold, to the same place in the archive. */
  public static void archive(Configuration conf, Path file, boolean cold) throws IOException {
    Path familyDir = file.getParent();
    Path regionDir = familyDir.getParent();
    Path dir = getStoreDir(conf, cold, true, regionDir.getParent().getName(), regionDir.getName(),
      familyDir.getName());
    FileSystem fs = file.getFileSystem(conf);
    fs.mkdirs(dir);
    if (!fs.rename(file, new Path(dir, file.getName()))) {
      throw new IOException("Could not archive " + file);
    }
  }
}
