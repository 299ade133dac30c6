package org.apache.hadoop.hbase.util;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;

/**
 * Helpers for hot/cold storage separation.
 */
public final class HotColdUtils {
  /** Scan attribute; Bytes.toBytes(true) limits the scan to the memstore and the hot files. */
  public static final String HOT_ONLY = "HOT_ONLY";

  private HotColdUtils() {
  }

  /** Maps a path under hbase.rootdir to the same relative path under hbase.cold.rootdir. */
  public static Path toColdPath(Path hotPath, Configuration conf) {
    HBaseFileSystemWrapper wrapper = HBaseFileSystemWrapper.getInstance();
    String hotRoot = wrapper.getHotRootDir(conf).toUri().getPath();
    // hotPath must lie under the hot root. Its path is cut after the root's length plus one for
    // the '/', without checking the prefix. With hbase.rootdir at /h, /h/data/t maps to <cold
    // root>/data/t.
    return new Path(wrapper.getColdRootDir(conf),
        hotPath.toUri().getPath().substring(hotRoot.length() + 1));
  }
}
