// Stand-in for the cluster's snapshot statistics.
package org.apache.hadoop.hbase.snapshot;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hadoop.hbase.io.HFileLink;
import org.apache.hadoop.hbase.regionserver.StoreFileInfo;
import org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos.FamilyFiles;
import org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos.SnapshotDescription;
import org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos.SnapshotRegionManifest;
import org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos.StoreFile;

public final class SnapshotInfo {
  private SnapshotInfo() {
  }

  /**
   * Keeps only counts, whereas the HBase stats also add up the sizes of the store files and the
   * archived files.
   */
  public static class SnapshotStats {
    private int storeFiles;
    private int archivedStoreFiles;
    private int missingStoreFiles;
    private int corruptedStoreFiles;

    public int getStoreFilesCount() {
      return storeFiles;
    }

    public int getArchivedStoreFilesCount() {
      return archivedStoreFiles;
    }

    public int getMissingStoreFilesCount() {
      return missingStoreFiles;
    }

    /** Files whose size is not the one the snapshot recorded. */
    public int getCorruptedStoreFilesCount() {
      return corruptedStoreFiles;
    }

    /** The stand-in keeps no MOB files. */
    public int getMobStoreFilesCount() {
      return 0;
    }
  }

  /**
   * Counts the files behind the snapshot's entries, references left out: those found, those of
   * them found in the archive, those not found and those of another size than recorded.
   */
  public static SnapshotStats getSnapshotStats(Configuration conf, SnapshotDescription snapshot)
      throws IOException {
    SnapshotManifest manifest = SnapshotManifest.open(conf,
      HBaseFileSystemWrapper.getInstance().getHotRootDir(conf), snapshot.getName());
    String table = snapshot.getTable().getNameAsString();
    SnapshotStats stats = new SnapshotStats();
    for (SnapshotRegionManifest region : manifest.getRegionManifests()) {
      for (FamilyFiles family : region.getFamilyFilesList()) {
        for (StoreFile file : family.getStoreFilesList()) {
          if (StoreFileInfo.isReference(file.getName())) {
            continue;
          }
          Path path = HFileLink.resolveTarget(conf, table, region.getRegionInfo().getEncodedName(),
            family.getFamilyName(), file.getName());
          if (path == null) {
            stats.missingStoreFiles++;
            continue;
          }
          stats.storeFiles++;
          if (HFileLink.isArchived(conf, path)) {
            stats.archivedStoreFiles++;
          }
          if (path.getFileSystem(conf).getFileStatus(path).getLen() != file.getFileSize()) {
            stats.corruptedStoreFiles++;
          }
        }
      }
    }
    return stats;
  }
}
