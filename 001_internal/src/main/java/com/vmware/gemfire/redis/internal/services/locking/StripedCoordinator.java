/*
 * Declares a contract for running a Callable while coordinating on one Redis key or a list of
 * keys, and for ordering two objects by stripe.
 */
package com.vmware.gemfire.redis.internal.services.locking;

import com.vmware.gemfire.redis.internal.data.RedisKey;

import java.util.List;
import java.util.concurrent.Callable;

public interface StripedCoordinator {
  <T> T execute(RedisKey key, Callable<T> runnable);

  <T> T execute(List<RedisKey> keys, Callable<T> runnable);

  int compareStripes(Object r1, Object r2);
}
