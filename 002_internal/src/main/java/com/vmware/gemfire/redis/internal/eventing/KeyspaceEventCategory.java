package com.vmware.gemfire.redis.internal.eventing;

/**
 * The event classes of Redis's notify-keyspace-events, each with its character.
 */
public enum KeyspaceEventCategory {
  GENERIC('g'),
  STRING('$'),
  LIST('l'),
  SET('s'),
  HASH('h'),
  SORTED_SET('z'),
  EXPIRED('x'),
  EVICTED('e'),
  STREAM('t'),
  KEY_MISS('m'),
  MODULE('d');

  public final char code;

  KeyspaceEventCategory(char code) {
    this.code = code;
  }
}
