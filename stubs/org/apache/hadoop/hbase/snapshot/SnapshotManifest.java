// Stand-in for the cluster's snapshot manifest: the regions of a snapshot and their store files.
package org.apache.hadoop.hbase.snapshot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.HStoreFile;
import org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos.FamilyFiles;
import org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos.SnapshotDescription;
import org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos.SnapshotRegionManifest;
import org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos.StoreFile;
import org.apache.hadoop.hbase.util.CommonFSUtils;

public final class SnapshotManifest {
  public static final String DATA_MANIFEST_NAME = "data.manifest";

  private final SnapshotDescription desc;
  private final List<SnapshotRegionManifest> regionManifests;

  private SnapshotManifest(SnapshotDescription desc,
      List<SnapshotRegionManifest> regionManifests) {
    this.desc = desc;
    this.regionManifests = regionManifests;
  }

  /**
   * The configuration is ignored here, whereas HBase keeps it for loading the manifest.
   */
  @SuppressWarnings("unchecked")
  public static SnapshotManifest open(Configuration conf, FileSystem fs, Path snapshotDir,
      SnapshotDescription desc) throws IOException {
    // Reads one serialized Java list from the manifest file, whereas HBase decodes a protobuf
    // message from it.
    return new SnapshotManifest(desc, (List<SnapshotRegionManifest>) CommonFSUtils.readObject(fs,
      new Path(snapshotDir, DATA_MANIFEST_NAME)));
  }

  /** Opens the snapshot of the given name under the root dir. */
  public static SnapshotManifest open(Configuration conf, Path rootDir, String snapshotName)
      throws IOException {
    Path snapshotDir = new Path(SnapshotDescriptionUtils.getSnapshotsDir(rootDir), snapshotName);
    FileSystem fs = snapshotDir.getFileSystem(conf);
    return open(conf, fs, snapshotDir, SnapshotDescriptionUtils.readSnapshotInfo(fs, snapshotDir));
  }

  public SnapshotDescription getSnapshotDescription() {
    return desc;
  }

  public List<SnapshotRegionManifest> getRegionManifests() {
    return regionManifests;
  }

  /** The rows that the scan reads from a region of the snapshot, through the files it lists. */
  public static List<Result> readRegion(Configuration conf, SnapshotRegionManifest manifest,
      Scan scan) throws IOException {
    HRegionInfo regionInfo = manifest.getRegionInfo();
    List<Cell> cells = new ArrayList<>();
    for (FamilyFiles family : manifest.getFamilyFilesList()) {
      for (StoreFile file : family.getStoreFilesList()) {
        cells.addAll(HStoreFile.read(conf, regionInfo.getTable().getNameAsString(),
          regionInfo.getEncodedName(), family.getFamilyName(), file.getName()));
      }
    }
    return HRegion.toResults(cells, regionInfo, scan);
  }
}
