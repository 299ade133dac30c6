package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.CompactionScopeType;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.fs.HBaseFileSystemWrapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.FSTableDescriptors;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.util.Tool;

/**
 * Major-compacts store dirs on disk, outside their region, with the cold boundary that the table
 * dir's descriptor gives: in process, or with -mapreduce inside the map task of a MapReduce job.
 * Usage: [-compactOnce] [-major] [-mapreduce] storeDir... A store's compaction is always one
 * major compaction, so -compactOnce and -major ask for what is done anyway.
 */
public class CompactionTool extends Configured implements Tool {

  /** Compacts the store dir named by each input line. */
  public static class CompactionMapper extends Mapper<LongWritable, Text, NullWritable,
      NullWritable> {
    @Override
    protected void map(LongWritable key, Text value, Context context) throws IOException {
      // The job's default TextInputFormat gives one line, and so one store dir, per call.
      compactStoreDir(context.getConfiguration(), new Path(value.toString()));
    }
  }

  static void compactStoreDir(Configuration conf, Path storeDir) throws IOException {
    // A store dir is <table>/<region>/<family>: two parents up is the table dir, and the dir's own
    // name is the family.
    Path tableDir = storeDir.getParent().getParent();
    TableDescriptor desc =
        FSTableDescriptors.getTableDescriptorFromFs(tableDir.getFileSystem(conf), tableDir);
    new HStore(conf, storeDir, desc.getColumnFamily(Bytes.toBytes(storeDir.getName())))
        .compact(CompactionScopeType.ALL);
  }

  /**
   * Whether the dirs lie under the cold root: a dir is cold when, of the hot and cold roots that
   * hold it, the longer is the cold one.
   */
  public boolean isItColdDir(Set<Path> dirs, Configuration conf) {
    HBaseFileSystemWrapper wrapper = HBaseFileSystemWrapper.getInstance();
    Path hotRoot = wrapper.getHotRootDir(conf);
    Path coldRoot = wrapper.getColdRootDir(conf);
    // An empty set is never cold. With hot root /h and cold root /h/cold, the dir /h/cold/t lies
    // under both, and 7 > 2 makes it cold. The dir /h/t lies only under the hot root, and -1 < 2
    // makes it hot. A dir under neither root is not cold.
    return !dirs.isEmpty() && dirs.stream()
        .allMatch(dir -> rootLength(dir, coldRoot) > rootLength(dir, hotRoot));
  }

  /** The length of the root's path when the dir lies under the root, else -1. */
  private static int rootLength(Path dir, Path root) {
    URI d = dir.toUri();
    URI r = root.toUri();
    // Scheme and authority must match exactly, so the dir and the root need the same
    // qualification.
    boolean under = Objects.equals(d.getScheme(), r.getScheme())
        && Objects.equals(d.getAuthority(), r.getAuthority())
        && (d.getPath() + "/").startsWith(r.getPath() + "/");
    return under ? r.getPath().length() : -1;
  }

  @Override
  public int run(String[] args) throws Exception {
    boolean mapreduce = false;
    // The LinkedHashSet keeps the given order and compacts a dir given twice only once.
    Set<Path> storeDirs = new LinkedHashSet<>();
    for (String arg : args) {
      if (arg.equals("-mapreduce")) {
        mapreduce = true;
      } else if (!arg.equals("-compactOnce") && !arg.equals("-major")) {
        storeDirs.add(new Path(arg));
      }
    }
    Configuration conf = getConf();
    if (!mapreduce) {
      // The first failure throws and leaves the remaining dirs uncompacted.
      for (Path storeDir : storeDirs) {
        compactStoreDir(conf, storeDir);
      }
      return 0;
    }
    // The job's input is a file listing the store dirs, kept outside them.
    Path input = new Path(conf.get("hadoop.tmp.dir"), "compaction-tool-" + UUID.randomUUID());
    // The input list is written to the local disk.
    FileSystem fs = FileSystem.getLocal(conf);
    try (FSDataOutputStream out = fs.create(new Path(input, "store-dirs"))) {
      for (Path storeDir : storeDirs) {
        out.write((storeDir + "\n").getBytes(StandardCharsets.UTF_8));
      }
    }
    try {
      Job job = Job.getInstance(conf, "CompactionTool");
      job.setJarByClass(CompactionTool.class);
      job.setMapperClass(CompactionMapper.class);
      // makeQualified gives the path a file: scheme, so the job reads it from the local disk
      // rather than from the default file system.
      FileInputFormat.addInputPath(job, fs.makeQualified(input));
      job.setOutputFormatClass(NullOutputFormat.class);
      job.setNumReduceTasks(0);
      return job.waitForCompletion(true) ? 0 : 1;
    } finally {
      // The input is removed even when the job fails. The delete is recursive because the input is
      // a dir holding the list file.
      fs.delete(input, true);
    }
  }
}
