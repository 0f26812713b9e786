/*
 * Identifies a server by its socket address and its serialization version. Two identifiers are
 * equal only if both values match, so the same address at another version is a different map key.
 * Both address getters return the same stored address.
 */
package com.vmware.gemfire.tcpmessenger.internal;

import java.net.SocketAddress;
import java.util.Objects;

import org.apache.geode.internal.serialization.Version;
import org.jetbrains.annotations.NotNull;

public class BasicServerIdentifier implements ServerIdentifier {
  private final SocketAddress address;
  private final Version version;


  public BasicServerIdentifier(@NotNull SocketAddress address, @NotNull Version version) {
    this.address = address;
    this.version = version;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    BasicServerIdentifier that = (BasicServerIdentifier) o;
    // This relies on both fields being non-null, as the constructor annotations require.
    return address.equals(that.address) && version.equals(that.version);
  }

  @Override
  public int hashCode() {
    return Objects.hash(address, version);
  }

  @Override
  public SocketAddress getSocketAddress() {
    return address;
  }

  @Override
  public SocketAddress getSocketAddressUnresolved() {
    return address;
  }

  @Override
  public Version getVersion() {
    return version;
  }
}
