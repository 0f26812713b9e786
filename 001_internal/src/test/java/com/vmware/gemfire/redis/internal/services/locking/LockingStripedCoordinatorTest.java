/*
 * Checks the coordinator's guarantees under real threads. Two threads run 200 single-key calls
 * each and record how many are inside at once. Two threads lock the same key list in opposite
 * orders 500 times without deadlocking. A third test checks how exceptions surface and that
 * stripes are released after a failure. Every thread wait has a timeout, so a deadlock fails the
 * test instead of hanging it.
 */
package com.vmware.gemfire.redis.internal.services.locking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.gemfire.redis.internal.data.RedisKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class LockingStripedCoordinatorTest {

  private static RedisKey key(String name) {
    return new RedisKey(name.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void twoThreadsOnOneKeyAreNeverInsideTogether() throws Exception {
    StripedCoordinator coordinator = new LockingStripedCoordinator(16);
    // inside counts callables currently running; maxInside keeps the highest value it ever
    // reached.
    AtomicInteger inside = new AtomicInteger();
    AtomicInteger maxInside = new AtomicInteger();
    ExecutorService pool = Executors.newFixedThreadPool(2);
    try {
      Future<?>[] futures = new Future<?>[2];
      for (int t = 0; t < 2; t++) {
        futures[t] = pool.submit(() -> {
          for (int i = 0; i < 200; i++) {
            // an equal key in a new array must map to the same stripe
            coordinator.execute(key("same"), () -> {
              maxInside.accumulateAndGet(inside.incrementAndGet(), Math::max);
              // Yielding while inside gives the other thread a chance to enter if the lock did not
              // exclude it.
              Thread.yield();
              inside.decrementAndGet();
              return null;
            });
          }
        });
      }
      for (Future<?> future : futures) {
        future.get(30, TimeUnit.SECONDS);
      }
    } finally {
      pool.shutdownNow();
    }
    // A peak of 1 shows the two threads never overlapped on the stripe of "same".
    assertEquals(1, maxInside.get());
  }

  @Test
  void multiKeyCallsInOppositeOrdersDoNotDeadlock() throws Exception {
    StripedCoordinator coordinator = new LockingStripedCoordinator(64);
    // The lists share keys in opposite orders and repeat "a", so they also exercise duplicate keys
    // that map to the same stripe.
    List<RedisKey> keys = Arrays.asList(key("a"), key("b"), key("c"), key("d"), key("a"));
    List<RedisKey> reversed = Arrays.asList(key("a"), key("d"), key("c"), key("b"), key("a"));
    ExecutorService pool = Executors.newFixedThreadPool(2);
    try {
      Future<Integer> first = pool.submit(() -> repeat(coordinator, keys));
      Future<Integer> second = pool.submit(() -> repeat(coordinator, reversed));
      // A deadlock would end in a TimeoutException here; 500 proves every call in that thread
      // completed.
      assertEquals(500, first.get(30, TimeUnit.SECONDS));
      assertEquals(500, second.get(30, TimeUnit.SECONDS));
    } finally {
      pool.shutdownNow();
    }
  }

  /**
   * Sums the 1 returned by each call, so the result equals the number of completed calls.
   */
  private static int repeat(StripedCoordinator coordinator, List<RedisKey> keys) {
    int count = 0;
    for (int i = 0; i < 500; i++) {
      count += coordinator.execute(keys, () -> {
        Thread.yield();
        return 1;
      });
    }
    return count;
  }

  @Test
  void runtimeExceptionsPassThroughAndCheckedOnesAreWrapped() {
    StripedCoordinator coordinator = new LockingStripedCoordinator(4);
    IllegalStateException unchecked = new IllegalStateException("unchecked");
    IOException checked = new IOException("checked");

    // assertSame shows the unchecked exception is the same instance, not a wrapper.
    assertSame(unchecked, assertThrows(IllegalStateException.class,
        () -> coordinator.execute(key("k"), () -> {
          throw unchecked;
        })));
    RuntimeException wrapped = assertThrows(RuntimeException.class,
        () -> coordinator.execute(List.of(key("k"), key("j")), () -> {
          throw checked;
        }));
    // The checked exception comes back as the cause of a RuntimeException.
    assertSame(checked, wrapped.getCause());
    // the stripes were released: the same keys can be taken again
    assertEquals("ok", coordinator.execute(List.of(key("k"), key("j")), () -> "ok"));
  }
}
