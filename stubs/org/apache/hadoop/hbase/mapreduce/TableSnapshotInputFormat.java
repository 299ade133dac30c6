// Stand-in for the cluster's snapshot input format: one split per online region of the snapshot
// that the scan touches, read through the files that the snapshot lists, where they now lie.
package org.apache.hadoop.hbase.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.shaded.protobuf.generated.SnapshotProtos.SnapshotRegionManifest;
import org.apache.hadoop.hbase.snapshot.SnapshotManifest;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class TableSnapshotInputFormat extends InputFormat<ImmutableBytesWritable, Result> {
  private static final String SNAPSHOT_NAME_KEY = "hbase.TableSnapshotInputFormat.snapshot.name";

  /** The files are read where they lie, so the restore dir stays unused. */
  public static void setInput(Job job, String snapshotName, Path restoreDir) {
    job.getConfiguration().set(SNAPSHOT_NAME_KEY, snapshotName);
  }

  private static List<SnapshotRegionManifest> getRegions(Configuration conf) throws IOException {
    return SnapshotManifest.open(conf, HBaseFileSystemWrapper.getInstance().getHotRootDir(conf),
      conf.get(SNAPSHOT_NAME_KEY)).getRegionManifests();
  }

  @Override
  public List<InputSplit> getSplits(JobContext context) throws IOException {
    Configuration conf = context.getConfiguration();
    Scan scan = TableMapReduceUtil.convertStringToScan(conf.get(TableInputFormat.SCAN));
    List<InputSplit> splits = new ArrayList<>();
    for (SnapshotRegionManifest region : getRegions(conf)) {
      HRegionInfo info = region.getRegionInfo();
      if (!info.isSplit() && scan.overlaps(info.getStartKey(), info.getEndKey())) {
        splits.add(new TableSplit(info.getEncodedName(), info.getStartKey(), info.getEndKey()));
      }
    }
    return splits;
  }

  @Override
  public RecordReader<ImmutableBytesWritable, Result> createRecordReader(InputSplit split,
      TaskAttemptContext context) {
    // The reader reopens the manifest for each split and reads the region's files where they lie,
    // where HBase scans a client-side region over the restored copy.
    return new TableInputFormat.ResultRecordReader() {
      @Override
      protected List<Result> read(TableSplit split, Configuration conf) throws IOException {
        for (SnapshotRegionManifest region : getRegions(conf)) {
          if (region.getRegionInfo().getEncodedName().equals(split.getRegion())) {
            return SnapshotManifest.readRegion(conf, region,
              TableMapReduceUtil.convertStringToScan(conf.get(TableInputFormat.SCAN)));
          }
        }
        return Collections.emptyList();
      }
    };
  }
}
