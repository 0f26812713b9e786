package com.vmware.gemfire.tcpmessenger.internal;

/**
 * Allows access to client resources which in practice includes
 * internal client-related information
 */
public interface ClientResources {
  int pooledConnectionCountFor(ServerIdentifier serverIdentifier);

  boolean hasConnectionPoolFor(ServerIdentifier serverIdentifier);
}
