/*
 * Lets callers check the listening channel and count accepted connections.
 */
package com.vmware.gemfire.tcpmessenger.internal;

public interface ServerResources {

  boolean isServerChannelOpen();

  int acceptedChannelsCount();
}
