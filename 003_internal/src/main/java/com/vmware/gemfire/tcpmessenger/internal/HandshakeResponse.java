package com.vmware.gemfire.tcpmessenger.internal;

/**
 * The server side of the handshake: whether the client was accepted, and if not, why.
 */
public class HandshakeResponse {
  private final boolean success;
  private final String failureMessage;

  public HandshakeResponse(boolean success, String failureMessage) {
    this.success = success;
    this.failureMessage = failureMessage;
  }

  public boolean isSuccess() {
    return success;
  }

  public String getFailureMessage() {
    return failureMessage;
  }

  @Override
  public String toString() {
    return "HandshakeResponse{" + "success=" + success + ", failureMessage=" + failureMessage + '}';
  }
}
