// Stand-in for the cluster's class rule: a timeout for the whole class by its size category.
package org.apache.hadoop.hbase;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.testclassification.SmallTests;
import org.junit.experimental.categories.Category;
import org.junit.rules.TestRule;
import org.junit.rules.Timeout;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public final class HBaseClassTestRule implements TestRule {
  private final long timeoutSeconds;

  private HBaseClassTestRule(long timeoutSeconds) {
    this.timeoutSeconds = timeoutSeconds;
  }

  /** Small classes get 1 minute, medium ones 5, large ones 15. */
  public static HBaseClassTestRule forClass(Class<?> clazz) {
    List<Class<?>> categories = Arrays.asList(clazz.getAnnotation(Category.class).value());
    return new HBaseClassTestRule(categories.contains(SmallTests.class) ? 60
        : categories.contains(MediumTests.class) ? 300 : 900);
  }

  @Override
  public Statement apply(Statement base, Description description) {
    return Timeout.builder().withTimeout(timeoutSeconds, TimeUnit.SECONDS).build()
        .apply(base, description);
  }
}
