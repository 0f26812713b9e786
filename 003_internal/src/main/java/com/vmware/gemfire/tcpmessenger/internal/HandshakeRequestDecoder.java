/*
 * Reads the single handshake a client sends first on a server connection: a 4-byte length, then
 * the client's version ordinal and its client data. No frame decoder precedes it on the server, so
 * it checks the length itself. It waits for the whole frame, emits one HandshakeRequest, and
 * ignores input after that.
 */
package com.vmware.gemfire.tcpmessenger.internal;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.TooLongFrameException;

import java.util.List;

import org.apache.geode.internal.serialization.KnownVersion;
import org.apache.geode.internal.serialization.VersionedDataInputStream;
import org.apache.geode.internal.serialization.Versioning;
import org.apache.geode.internal.serialization.VersioningIO;

/**
 * Reads in a HandshakeRequest (client-side) that is used in the initial handshake with the server
 */
public class HandshakeRequestDecoder<H> extends ByteToMessageDecoder {
  private final ClientDataSerializer<H> clientDataSerializer;
  private boolean handshakeRead;

  public HandshakeRequestDecoder(ClientDataSerializer<H> clientDataSerializer) {
    this.clientDataSerializer = clientDataSerializer;
  }

  @Override
  protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out)
      throws Exception {
    // Only one handshake is decoded per connection; later bytes stay buffered until this decoder
    // is removed from the pipeline.
    if (handshakeRead) {
      return;
    }
    if (!fullHandshakeAvailable(buf)) {
      return;
    }
    try (ByteBufInputStream inputStream = new ByteBufInputStream(buf)) {
      short versionOrdinal = VersioningIO.readOrdinal(inputStream);
      // An unknown ordinal falls back to the current version rather than failing.
      KnownVersion clientVersion = Versioning.getKnownVersionOrDefault(
          Versioning.getVersion(versionOrdinal), KnownVersion.CURRENT);
      VersionedDataInputStream versionedInput =
          new VersionedDataInputStream(inputStream, clientVersion);
      H clientData = clientDataSerializer.fromData(versionedInput);
      HandshakeRequest<H> handshakeRequest = new HandshakeRequest<>(clientVersion, clientData);
      out.add(handshakeRequest);
    }
    handshakeRead = true;
  }

  private static boolean fullHandshakeAvailable(ByteBuf buf) {
    if (buf.readableBytes() < Integer.BYTES) {
      return false;
    }
    // getInt peeks at the length without moving the reader index, so a partial frame stays intact
    // for the next call. Example: a length of 20 needs 24 readable bytes. With 23 it returns
    // false; with 24 it skips the 4 prefix bytes and returns true.
    int length = buf.getInt(buf.readerIndex());
    if (length > ProtocolDefinition.MAX_HANDSHAKE_SIZE) {
      throw new TooLongFrameException(
          "Handshake length (" + length +
              " bytes) exceeds max length: " + ProtocolDefinition.MAX_HANDSHAKE_SIZE + " bytes");
    }
    if (buf.readableBytes() < length + Integer.BYTES) {
      return false;
    }
    buf.skipBytes(Integer.BYTES);
    return true;
  }
}
