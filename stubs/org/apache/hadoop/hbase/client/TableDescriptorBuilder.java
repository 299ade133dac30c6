// Stand-in for the cluster's table descriptor builder.
package org.apache.hadoop.hbase.client;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.hbase.TableName;

public class TableDescriptorBuilder {
  private final TableName tableName;
  private final Map<String, ColumnFamilyDescriptor> families = new LinkedHashMap<>();
  private boolean splitEnabled = true;

  private TableDescriptorBuilder(TableName tableName) {
    this.tableName = tableName;
  }

  public static TableDescriptorBuilder newBuilder(TableName tableName) {
    return new TableDescriptorBuilder(tableName);
  }

  public static TableDescriptorBuilder newBuilder(TableDescriptor desc) {
    TableDescriptorBuilder builder = new TableDescriptorBuilder(desc.getTableName());
    for (ColumnFamilyDescriptor family : desc.getColumnFamilies()) {
      builder.setColumnFamily(family);
    }
    return builder.setSplitEnabled(desc.isSplitEnabled());
  }

  public TableDescriptorBuilder setColumnFamily(ColumnFamilyDescriptor family) {
    // A family whose name is already set replaces the old one in this stub, where HBase throws
    // IllegalArgumentException.
    families.put(family.getNameAsString(), family);
    return this;
  }

  public TableDescriptorBuilder modifyColumnFamily(ColumnFamilyDescriptor family) {
    // This stub adds a family that is not there yet, where HBase throws IllegalArgumentException.
    return setColumnFamily(family);
  }

  public TableDescriptorBuilder setSplitEnabled(boolean splitEnabled) {
    this.splitEnabled = splitEnabled;
    return this;
  }

  public TableDescriptor build() {
    return new TableDescriptor(tableName, new LinkedHashMap<>(families), splitEnabled);
  }
}
