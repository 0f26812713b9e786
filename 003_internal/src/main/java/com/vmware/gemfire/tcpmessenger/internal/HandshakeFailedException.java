/*
 * Unchecked exception whose message says why a handshake failed.
 */
package com.vmware.gemfire.tcpmessenger.internal;

public class HandshakeFailedException extends RuntimeException {

  public HandshakeFailedException(String failureMessage) {
    super(failureMessage);
  }
}
