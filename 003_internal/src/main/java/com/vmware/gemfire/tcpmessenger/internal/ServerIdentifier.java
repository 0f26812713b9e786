/*
 * Exposes a server's socket address in two forms and the serialization Version it uses.
 */
package com.vmware.gemfire.tcpmessenger.internal;

import java.net.SocketAddress;

import org.apache.geode.internal.serialization.Version;

public interface ServerIdentifier {

  SocketAddress getSocketAddress();
  SocketAddress getSocketAddressUnresolved();
  Version getVersion();
}
