// Stand-in for the cluster's store file naming: a store file is named with 32 hex digits, a
// reference with the name of the file it refers to, a dot and the encoded name of the parent region.
package org.apache.hadoop.hbase.regionserver;

import java.util.regex.Pattern;

public final class StoreFileInfo {
  /** Groups: the name of the referred file (a store file or a link), the parent region. */
  public static final Pattern REFERENCE = Pattern.compile("^(.+)\\.([0-9a-f]{32})$");
  /**
   * Only exactly 32 hex digits match here, while HBase also accepts the _SeqId_ suffix of
   * bulk-loaded files.
   */
  private static final Pattern HFILE = Pattern.compile("^[0-9a-f]{32}$");

  private StoreFileInfo() {
  }

  public static boolean isReference(String name) {
    return REFERENCE.matcher(name).matches();
  }

  public static boolean isHFile(String name) {
    return HFILE.matcher(name).matches();
  }
}
