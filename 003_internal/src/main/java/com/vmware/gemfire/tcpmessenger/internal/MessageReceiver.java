package com.vmware.gemfire.tcpmessenger.internal;

import org.apache.geode.internal.serialization.DataSerializableFixedID;

/**
 * Implementations of this interface are used by {@link ServerHandler} to
 * pass a message received from a peer to some application service.
 * @param <T> the kind of {@link DataSerializableFixedID} that is sent to {@link ServerHandler}
 */
@FunctionalInterface
public interface MessageReceiver<T extends DataSerializableFixedID> {
  void messageReceived(T message);

  /**
   * Called when the Connection has an unexpected termination.
   * Does nothing by default.
   */
  default void connectionClosedUnexpectedly() {}
}
