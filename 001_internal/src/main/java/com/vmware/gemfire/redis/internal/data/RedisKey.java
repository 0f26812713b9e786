package com.vmware.gemfire.redis.internal.data;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A key's bytes. Equality and hash code follow the bytes, not the array's identity.
 */
public class RedisKey {
  private final byte[] value;

  public RedisKey(byte[] value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    return Arrays.equals(value, ((RedisKey) o).value);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(value);
  }

  @Override
  public String toString() {
    return new String(value, StandardCharsets.UTF_8);
  }
}
