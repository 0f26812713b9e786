package com.vmware.gemfire.tcpmessenger.internal;

import org.apache.geode.internal.serialization.DataSerializableFixedID;
import org.apache.geode.internal.serialization.KnownVersion;

/**
 * Utility class created by the
 * {@link MessageReceiverFactory} and returned from
 * the ServerHandshakeHandler in response to processing a
 * handshake request
 */
public class HandshakeStuff<T extends DataSerializableFixedID> {
  public final MessageReceiver<T> messageReceiver;
  public final KnownVersion clientVersion;

  public HandshakeStuff(
      MessageReceiver<T> messageReceiver,
      KnownVersion clientVersion) {
    this.messageReceiver = messageReceiver;
    this.clientVersion = clientVersion;
  }
}
