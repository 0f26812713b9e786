/*
 * Writes the client's handshake on a new client connection: the client version ordinal, then the
 * client data, both serialized for the server's version. LengthFieldPrepender, further along the
 * outbound path, adds the 4-byte length that HandshakeRequestDecoder expects on the server.
 */
package com.vmware.gemfire.tcpmessenger.internal;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import org.apache.geode.internal.serialization.KnownVersion;
import org.apache.geode.internal.serialization.Version;
import org.apache.geode.internal.serialization.VersionedDataOutputStream;
import org.apache.geode.internal.serialization.Versioning;
import org.apache.geode.internal.serialization.VersioningIO;

/**
 * Writes out a HandshakeRequest (client-side) that is used in the initial handshake with the server
 */
public class HandshakeRequestEncoder<H> extends MessageToByteEncoder<HandshakeRequest> {
  private final KnownVersion serverVersion;
  private final ClientDataSerializer<H> clientDataSerializer;

  public HandshakeRequestEncoder(Version serverVersion, ClientDataSerializer<H> clientDataSerializer) {
    // An unknown server version falls back to the current one.
    this.serverVersion = Versioning.getKnownVersionOrDefault(serverVersion, KnownVersion.CURRENT);
    this.clientDataSerializer = clientDataSerializer;
  }

  @Override
  protected void encode(ChannelHandlerContext ctx, HandshakeRequest msg, ByteBuf buf)
      throws Exception {
    try (ByteBufOutputStream out = new ByteBufOutputStream(buf)) {
      VersionedDataOutputStream versionedOut = new VersionedDataOutputStream(out, serverVersion);
      VersioningIO.writeOrdinal(versionedOut, msg.getClientVersion().ordinal(), true);
      // The cast is unchecked because the handled message type is the raw HandshakeRequest.
      clientDataSerializer.toData((H)msg.getClientData(), versionedOut);
      out.flush();
    }
    // Remove ourself from the pipeline when the HandshakeRequest is encoded
    ctx.pipeline().remove(this);
  }
}
