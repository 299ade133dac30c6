// Stand-in for the cluster's file system utility.
package org.apache.hadoop.hbase.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;

public final class CommonFSUtils {
  private CommonFSUtils() {
  }

  public static Path getTableDir(Path rootDir, TableName tableName) {
    // This always uses the default namespace, while HBase places a table under its own namespace.
    return new Path(rootDir, "data/default/" + tableName.getNameAsString());
  }

  /** The entries of dir, none when it does not exist. */
  public static FileStatus[] listStatus(FileSystem fs, Path dir) throws IOException {
    return fs.exists(dir) ? fs.listStatus(dir) : new FileStatus[0];
  }

  /** Writes a serialized object, the stand-in's format for descriptors and snapshot manifests. */
  public static void writeObject(FileSystem fs, Path path, Serializable object) throws IOException {
    try (ObjectOutputStream out = new ObjectOutputStream(fs.create(path, true))) {
      out.writeObject(object);
    }
  }

  public static Object readObject(FileSystem fs, Path path) throws IOException {
    try (ObjectInputStream in = new ObjectInputStream(fs.open(path))) {
      return in.readObject();
    } catch (ClassNotFoundException e) {
      throw new IOException(e);
    }
  }
}
