/*
 * Subtype of IllegalStateException, so code that catches IllegalStateException also catches it; it
 * can carry a message or none.
 */
package com.vmware.gemfire.tcpmessenger.internal;

public class ClientClosedException extends IllegalStateException {

  private static final long serialVersionUID = 6511826195125605416L;

  public ClientClosedException() {
  }

  public ClientClosedException(String message) {
    super(message);
  }
}
