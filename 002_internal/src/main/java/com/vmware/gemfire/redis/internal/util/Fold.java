package com.vmware.gemfire.redis.internal.util;

import java.util.Iterator;
import java.util.function.BiFunction;
import java.util.stream.Stream;

public class Fold {
  private Fold() {}

  /**
   * Combines the elements in order, from the left, starting with initial.
   */
  public static <T, R> R foldLeft(Stream<T> stream, R initial,
      BiFunction<R, ? super T, R> function) {
    R result = initial;
    for (Iterator<T> iterator = stream.iterator(); iterator.hasNext();) {
      result = function.apply(result, iterator.next());
    }
    return result;
  }
}
