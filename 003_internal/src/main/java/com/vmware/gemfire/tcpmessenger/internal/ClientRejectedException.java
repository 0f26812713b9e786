package com.vmware.gemfire.tcpmessenger.internal;

/**
 * Thrown by a {@link MessageReceiverFactory} to refuse a client. The message is sent back to the
 * client as the handshake's failure message.
 */
public class ClientRejectedException extends Exception {

  public ClientRejectedException(String failureMessage) {
    super(failureMessage);
  }
}
