// Stand-in for the cluster's result scanner.
package org.apache.hadoop.hbase.client;

import java.io.Closeable;
import java.util.Iterator;

public class ResultScanner implements Closeable {
  private final Iterator<Result> results;

  public ResultScanner(Iterator<Result> results) {
    this.results = results;
  }

  /** The next row, or null after the last one. */
  public Result next() {
    return results.hasNext() ? results.next() : null;
  }

  /**
   * Releases nothing, unlike HBase's scanner, whose close frees server-side resources.
   */
  @Override
  public void close() {
  }
}
