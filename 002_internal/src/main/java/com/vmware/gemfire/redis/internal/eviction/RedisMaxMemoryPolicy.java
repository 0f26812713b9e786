package com.vmware.gemfire.redis.internal.eviction;

/**
 * Redis's maxmemory policies. The dashed lower-case form, such as "volatile-ttl", names each one.
 */
public enum RedisMaxMemoryPolicy {
  NOEVICTION,
  ALLKEYS_LRU,
  ALLKEYS_LFU,
  ALLKEYS_RANDOM,
  VOLATILE_LRU,
  VOLATILE_LFU,
  VOLATILE_RANDOM,
  VOLATILE_TTL
}
