package org.apache.hadoop.hbase.fs;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * The hot and cold root dirs and file systems of the running cluster, which hands over its
 * configuration when it starts.
 */
public final class HBaseFileSystemWrapper {
  private static final HBaseFileSystemWrapper INSTANCE = new HBaseFileSystemWrapper();

  /**
   * Null until initialize is called. Volatile, so threads other than the initializing one see it.
   * getHotFileSystem and getColdFileSystem need it, but the root-dir getters use the conf passed
   * in.
   */
  private volatile Configuration conf;

  private HBaseFileSystemWrapper() {
  }

  public static HBaseFileSystemWrapper getInstance() {
    return INSTANCE;
  }

  public void initialize(Configuration conf) {
    this.conf = conf;
  }

  public Path getHotRootDir(Configuration conf) {
    // An unset key gives a null string, which Path rejects with IllegalArgumentException.
    return new Path(conf.get("hbase.rootdir"));
  }

  public Path getColdRootDir(Configuration conf) {
    return new Path(conf.get("hbase.cold.rootdir"));
  }

  public FileSystem getHotFileSystem() throws IOException {
    return getHotRootDir(conf).getFileSystem(conf);
  }

  public FileSystem getColdFileSystem() throws IOException {
    return getColdRootDir(conf).getFileSystem(conf);
  }
}
