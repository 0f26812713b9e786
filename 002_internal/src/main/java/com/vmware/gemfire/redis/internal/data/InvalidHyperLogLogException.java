package com.vmware.gemfire.redis.internal.data;

/**
 * A byte array whose header is not that of a HyperLogLog.
 */
public class InvalidHyperLogLogException extends RuntimeException {
  public InvalidHyperLogLogException(String message) {
    super(message);
  }
}
