// Stand-in for the cluster's snapshot messages, as plain serializable Java classes.
package org.apache.hadoop.hbase.shaded.protobuf.generated;

import java.io.Serializable;
import java.util.List;

import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.TableName;

public final class SnapshotProtos {
  private SnapshotProtos() {
  }

  public static class SnapshotDescription implements Serializable {
    private final String name;
    private final TableName table;

    public SnapshotDescription(String name, TableName table) {
      this.name = name;
      this.table = table;
    }

    public String getName() {
      return name;
    }

    public TableName getTable() {
      return table;
    }
  }

  /** A region as the snapshot found it, split parent or not, with its files per family. */
  public static class SnapshotRegionManifest implements Serializable {
    private final HRegionInfo regionInfo;
    private final List<FamilyFiles> familyFiles;

    public SnapshotRegionManifest(HRegionInfo regionInfo, List<FamilyFiles> familyFiles) {
      this.regionInfo = regionInfo;
      this.familyFiles = familyFiles;
    }

    public HRegionInfo getRegionInfo() {
      return regionInfo;
    }

    public List<FamilyFiles> getFamilyFilesList() {
      return familyFiles;
    }
  }

  public static class FamilyFiles implements Serializable {
    /**
     * The family name is a String here, while HBase's message holds it as bytes.
     */
    private final String familyName;
    private final List<StoreFile> storeFiles;

    public FamilyFiles(String familyName, List<StoreFile> storeFiles) {
      this.familyName = familyName;
      this.storeFiles = storeFiles;
    }

    public String getFamilyName() {
      return familyName;
    }

    public List<StoreFile> getStoreFilesList() {
      return storeFiles;
    }
  }

  /**
   * A store file: its name, whether it was cold, the size of the file behind it and, for a
   * reference, the reference's content (its half and split row).
   */
  public static class StoreFile implements Serializable {
    private final String name;
    private final boolean cold;
    private final long fileSize;
    /**
     * The reference is raw bytes here, while HBase's message carries a Reference message.
     */
    private final byte[] reference;

    public StoreFile(String name, boolean cold, long fileSize, byte[] reference) {
      this.name = name;
      this.cold = cold;
      this.fileSize = fileSize;
      this.reference = reference;
    }

    public String getName() {
      return name;
    }

    public boolean isCold() {
      return cold;
    }

    public long getFileSize() {
      return fileSize;
    }

    public byte[] getReference() {
      return reference;
    }
  }
}
