// Stand-in for the cluster's table descriptor.
package org.apache.hadoop.hbase.client;

import java.io.Serializable;
import java.util.Map;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Bytes;

public class TableDescriptor implements Serializable {
  private final TableName tableName;
  private final Map<String, ColumnFamilyDescriptor> families;
  private final boolean splitEnabled;

  TableDescriptor(TableName tableName, Map<String, ColumnFamilyDescriptor> families,
      boolean splitEnabled) {
    this.tableName = tableName;
    this.families = families;
    this.splitEnabled = splitEnabled;
  }

  public TableName getTableName() {
    return tableName;
  }

  public ColumnFamilyDescriptor getColumnFamily(byte[] name) {
    return families.get(Bytes.toString(name));
  }

  public ColumnFamilyDescriptor[] getColumnFamilies() {
    // Families come out in the order they were set in this stub, unlike HBase, which returns them
    // sorted by family name.
    return families.values().toArray(new ColumnFamilyDescriptor[0]);
  }

  public boolean isSplitEnabled() {
    return splitEnabled;
  }
}
