// Stand-in for the cluster's snapshot layout: <root>/.hbase-snapshot/<name>/ holds the
// description and the manifest.
package org.apache.hadoop.hbase.snapshot;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos.SnapshotDescription;
import org.apache.hadoop.hbase.util.CommonFSUtils;

public final class SnapshotDescriptionUtils {
  public static final String SNAPSHOTINFO_FILE = ".snapshotinfo";

  private SnapshotDescriptionUtils() {
  }

  public static Path getSnapshotsDir(Path rootDir) {
    return new Path(rootDir, ".hbase-snapshot");
  }

  public static SnapshotDescription readSnapshotInfo(FileSystem fs, Path snapshotDir)
      throws IOException {
    // Reads a serialized Java object here, whereas HBase parses a protobuf message from this file.
    return (SnapshotDescription) CommonFSUtils.readObject(fs,
      new Path(snapshotDir, SNAPSHOTINFO_FILE));
  }
}
