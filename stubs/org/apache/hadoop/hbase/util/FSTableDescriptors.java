// Stand-in for the cluster's table descriptor files: the descriptor is kept in the table dir.
package org.apache.hadoop.hbase.util;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.TableDescriptor;

public final class FSTableDescriptors {
  /**
   * Single serialized file; HBase writes sequence-numbered .tableinfo files inside a .tabledesc
   * directory.
   */
  private static final String TABLEINFO_NAME = ".tabledesc";

  private FSTableDescriptors() {
  }

  public static TableDescriptor getTableDescriptorFromFs(FileSystem fs, Path tableDir)
      throws IOException {
    return (TableDescriptor) CommonFSUtils.readObject(fs, new Path(tableDir, TABLEINFO_NAME));
  }

  public static void createTableDescriptorForTableDirectory(FileSystem fs, Path tableDir,
      TableDescriptor desc) throws IOException {
    CommonFSUtils.writeObject(fs, new Path(tableDir, TABLEINFO_NAME), desc);
  }
}
