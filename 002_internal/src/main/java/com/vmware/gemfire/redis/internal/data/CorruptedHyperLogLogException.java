package com.vmware.gemfire.redis.internal.data;

/**
 * A HyperLogLog whose sparse opcodes do not cover exactly its registers.
 */
public class CorruptedHyperLogLogException extends RuntimeException {
  public CorruptedHyperLogLogException(String message) {
    super(message);
  }
}
