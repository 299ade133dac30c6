// Stand-in for the cluster's column family descriptor builder.
package org.apache.hadoop.hbase.client;

import org.apache.hadoop.hbase.util.Bytes;

public class ColumnFamilyDescriptorBuilder {
  private final String name;
  private String coldBoundary;
  private int scope;

  private ColumnFamilyDescriptorBuilder(String name) {
    this.name = name;
  }

  /**
   * HBase's builder rejects an empty or illegal family name with IllegalArgumentException; this
   * stub accepts any name.
   */
  public static ColumnFamilyDescriptorBuilder newBuilder(byte[] name) {
    return new ColumnFamilyDescriptorBuilder(Bytes.toString(name));
  }

  public static ColumnFamilyDescriptorBuilder newBuilder(ColumnFamilyDescriptor desc) {
    return new ColumnFamilyDescriptorBuilder(desc.getNameAsString())
        .setColdBoundary(desc.getColdBoundary()).setScope(desc.getScope());
  }

  public static ColumnFamilyDescriptor of(String name) {
    return new ColumnFamilyDescriptorBuilder(name).build();
  }

  public static ColumnFamilyDescriptor of(byte[] name) {
    return of(Bytes.toString(name));
  }

  public ColumnFamilyDescriptorBuilder setColdBoundary(String coldBoundary) {
    this.coldBoundary = coldBoundary;
    return this;
  }

  public ColumnFamilyDescriptorBuilder setScope(int scope) {
    this.scope = scope;
    return this;
  }

  public ColumnFamilyDescriptor build() {
    return new ColumnFamilyDescriptor(name, coldBoundary, scope);
  }
}
