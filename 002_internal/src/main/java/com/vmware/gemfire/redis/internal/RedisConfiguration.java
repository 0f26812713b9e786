package com.vmware.gemfire.redis.internal;

import com.vmware.gemfire.redis.internal.eventing.KeyspaceEventConfiguration;
import com.vmware.gemfire.redis.internal.eviction.RedisMaxMemoryPolicy;

import java.util.Collections;

/**
 * The settings of the Redis-compatible service.
 */
public interface RedisConfiguration {
  /**
   * No eviction, which is the only policy that the default eviction percent of 0 allows.
   */
  RedisMaxMemoryPolicy DEFAULT_REDIS_MAXMEMORY_POLICY = RedisMaxMemoryPolicy.NOEVICTION;

  /**
   * No keyspace or keyevent notifications and no categories, as Redis's empty
   * notify-keyspace-events default.
   */
  KeyspaceEventConfiguration DEFAULT_REDIS_KEYSPACE_EVENT_CONFIG =
      new KeyspaceEventConfiguration(false, false, Collections.emptySet());

  boolean isEnabled();

  int getPort();

  String getBindAddress();

  int getRedundantCopies();

  int getRegionBuckets();

  String getUsername();

  boolean isRegionConfigDefault();

  String getRegionName();

  float getMaxMemoryEvictionPercent();

  float getMaxMemoryDenyCommandsPercent();

  RedisMaxMemoryPolicy getMaxMemoryPolicy();

  boolean isEvictionEnabled();

  KeyspaceEventConfiguration getKeyspaceEventConfig();

  int getHllSparseMaxBytes();

  int getWriteTimeoutSeconds();

  long getExpirationIntervalSeconds();
}
