// Stand-in for the cluster's snapshot scanner: it reads the snapshot's online regions through the
// files that the snapshot lists, where they now lie, so nothing is restored into restoreDir.
package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos.SnapshotRegionManifest;
import org.apache.hadoop.hbase.snapshot.SnapshotManifest;

public class TableSnapshotScanner extends ResultScanner {
  /**
   * snapshotAlreadyRestored is ignored. HBase skips its restore only when it is set.
   */
  public TableSnapshotScanner(Configuration conf, Path rootDir, Path restoreDir,
      String snapshotName, Scan scan, boolean snapshotAlreadyRestored) throws IOException {
    super(read(conf, rootDir, snapshotName, scan).iterator());
  }

  private static List<Result> read(Configuration conf, Path rootDir, String snapshotName,
      Scan scan) throws IOException {
    List<Result> results = new ArrayList<>();
    for (SnapshotRegionManifest region : SnapshotManifest.open(conf, rootDir, snapshotName)
        .getRegionManifests()) {
      if (!region.getRegionInfo().isSplit()) {
        results.addAll(SnapshotManifest.readRegion(conf, region, scan));
      }
    }
    return results;
  }
}
