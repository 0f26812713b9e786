package com.vmware.gemfire.tcpmessenger.internal;

/**
 * The ClientDataFactory interface is used as a client specific connection data factory. The Client
 * class will use this factory to get client specific data during connection establishment.
 *
 * @param <T> type of client data
 */
@FunctionalInterface
public interface ClientDataFactory<T> {

  /**
   * Creates a new instance of client specific data.
   *
   * @return a new instance of client data.
   */
  T newConnection(ServerIdentifier serverIdentifier);
}
