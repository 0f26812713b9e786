package com.vmware.gemfire.tcpmessenger.internal;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.apache.geode.internal.serialization.StaticSerialization;

/**
 * Reads in a HandshakeResponse (server-side) that is used in the initial handshake with the client
 */
public class HandshakeResponseDecoder extends ByteToMessageDecoder {
  @Override
  protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
    boolean success = in.readBoolean();
    String failureMessage = null;
    if (!success) {
      try (ByteBufInputStream bin = new ByteBufInputStream(in)) {
        failureMessage = StaticSerialization.readString(bin);
      }
    }
    out.add(new HandshakeResponse(success, failureMessage));
    // Remove ourself from the pipeline when the HandshakeResponse is decoded
    ctx.pipeline().remove(this);
  }
}
