package com.vmware.gemfire.tcpmessenger.internal;

import org.apache.geode.internal.serialization.Version;

/**
 * HandshakeRequest is used to pass the client version and other details across the initial wire.
 * Essentially, it is the client side of the handshake
 */
public class HandshakeRequest<H> {
  private final Version clientVersion;
  private final H clientData;

  public HandshakeRequest(Version clientVersion, H clientData) {
    this.clientVersion = clientVersion;
    this.clientData = clientData;
  }

  public Version getClientVersion() {
    return clientVersion;
  }

  public H getClientData() {
    return clientData;
  }

  @Override
  public String toString() {
    return "HandshakeRequest{" + "clientVersion=" + clientVersion + ", clientData=" + clientData + '}';
  }
}
