// Stand-in for the cluster's MapReduce setup utility: it puts the table and the scan into the
// job's configuration.
package org.apache.hadoop.hbase.mapreduce;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.mapreduce.Job;

public final class TableMapReduceUtil {
  private TableMapReduceUtil() {
  }

  public static void initTableMapperJob(String table, Scan scan,
      Class<? extends TableMapper> mapper, Class<?> outputKeyClass, Class<?> outputValueClass,
      Job job) throws IOException {
    // Unlike HBase, this stub adds no dependency jars and no credentials to the job.
    job.setInputFormatClass(TableInputFormat.class);
    job.getConfiguration().set(TableInputFormat.INPUT_TABLE, table);
    initMapper(scan, mapper, outputKeyClass, outputValueClass, job);
  }

  public static void initTableSnapshotMapperJob(String snapshotName, Scan scan,
      Class<? extends TableMapper> mapper, Class<?> outputKeyClass, Class<?> outputValueClass,
      Job job, boolean addDependencyJars, Path tmpRestoreDir) throws IOException {
    // The addDependencyJars flag is ignored in this stub, where HBase ships the jars when it is
    // true.
    job.setInputFormatClass(TableSnapshotInputFormat.class);
    TableSnapshotInputFormat.setInput(job, snapshotName, tmpRestoreDir);
    initMapper(scan, mapper, outputKeyClass, outputValueClass, job);
  }

  /** Nothing to ship: the local job runner's tasks share this JVM's class path. */
  public static void addDependencyJarsForClasses(Configuration conf, Class<?>... classes) {
  }

  private static void initMapper(Scan scan, Class<? extends TableMapper> mapper,
      Class<?> outputKeyClass, Class<?> outputValueClass, Job job) throws IOException {
    job.getConfiguration().set(TableInputFormat.SCAN, convertScanToString(scan));
    job.setMapperClass(mapper);
    job.setMapOutputKeyClass(outputKeyClass);
    job.setMapOutputValueClass(outputValueClass);
  }

  public static String convertScanToString(Scan scan) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      // The scan travels as a serialized Java object here, not in the protobuf form that HBase
      // encodes, so only this stub's convertStringToScan can read the string.
      out.writeObject(scan);
    }
    return Base64.getEncoder().encodeToString(bytes.toByteArray());
  }

  public static Scan convertStringToScan(String base64) throws IOException {
    try (ObjectInputStream in =
        new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
      return (Scan) in.readObject();
    } catch (ClassNotFoundException e) {
      throw new IOException(e);
    }
  }
}
