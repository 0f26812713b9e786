package com.vmware.gemfire.tcpmessenger.internal;

import org.apache.geode.internal.serialization.DataSerializableFixedID;

/**
 * Implementations of this interface are used by
 * {@link ServerHandshakeHandler} upon receipt of a HandshakeRequest.
 * A MessageReceiver is handed to the ServerHandler where
 * it will remain for the lifespan of the TCP connection and receive all
 * the inbound messages from the client on the TCP
 */
@FunctionalInterface
public interface MessageReceiverFactory<H, T extends DataSerializableFixedID> {
  /**
   * Creates the MessageReceiver used to handle the messages from a particular
   * TCP connection.
   *
   * @return the MessageReceiver
   * @throws ClientRejectedException throw this exception if the client
   * request should be rejected with a specific non-null failure message
   */
  MessageReceiver<T> createReceiver(H clientData) throws ClientRejectedException;
}
