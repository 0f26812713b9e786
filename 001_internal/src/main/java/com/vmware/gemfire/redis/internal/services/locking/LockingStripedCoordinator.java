/*
 * Runs each callable while holding locks picked from a fixed array by key hash, so work on keys
 * that share a stripe is serialized. A single-key call takes one lock. A multi-key call gathers
 * the distinct stripe indexes, locks them in ascending order and releases them in reverse. Both
 * paths go through call, which rethrows unchecked exceptions unchanged and wraps checked ones.
 */
package com.vmware.gemfire.redis.internal.services.locking;

import com.vmware.gemfire.redis.internal.data.RedisKey;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Maps each key by its hash to one of a fixed number of locks. Several keys are locked in
 * ascending stripe order, each stripe once, so that two callers can never deadlock.
 */
public class LockingStripedCoordinator implements StripedCoordinator {
  /**
   * Fixed when built; its length is the modulus for every stripe index.
   */
  private final ReentrantLock[] locks;

  /**
   * concurrencyLevel must be positive: zero leaves getStripeIndex dividing by zero, and a negative
   * size cannot allocate the array.
   */
  public LockingStripedCoordinator(int concurrencyLevel) {
    locks = new ReentrantLock[concurrencyLevel];
    for (int i = 0; i < concurrencyLevel; i++) {
      locks[i] = new ReentrantLock();
    }
  }

  @Override
  public <T> T execute(RedisKey key, Callable<T> callable) {
    ReentrantLock lock = locks[getStripeIndex(key)];
    lock.lock();
    try {
      return call(callable);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public <T> T execute(List<RedisKey> keys, Callable<T> callable) {
    // The sorted set drops duplicate stripes and fixes one lock order shared by all callers.
    SortedSet<Integer> stripes = new TreeSet<>();
    for (RedisKey key : keys) {
      stripes.add(getStripeIndex(key));
    }
    // Counts the locks actually taken, so finally releases only those if a lock call or the
    // callable throws.
    int locked = 0;
    Integer[] ordered = stripes.toArray(new Integer[0]);
    try {
      for (Integer stripe : ordered) {
        locks[stripe].lock();
        locked++;
      }
      return call(callable);
    } finally {
      for (int i = locked - 1; i >= 0; i--) {
        locks[ordered[i]].unlock();
      }
    }
  }

  @Override
  public int compareStripes(Object r1, Object r2) {
    return Integer.compare(getStripeIndex(r1), getStripeIndex(r2));
  }

  private int getStripeIndex(Object key) {
    // floorMod keeps negative hash codes in range: -5 with 16 locks gives stripe 11.
    return Math.floorMod(key.hashCode(), locks.length);
  }

  private static <T> T call(Callable<T> callable) {
    try {
      return callable.call();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
