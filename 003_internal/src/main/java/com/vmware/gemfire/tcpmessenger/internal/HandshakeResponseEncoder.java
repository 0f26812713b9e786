package com.vmware.gemfire.tcpmessenger.internal;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import org.apache.geode.internal.serialization.StaticSerialization;

/**
 * Writes out a HandshakeResponse: a success flag, followed by the failure message if unsuccessful
 */
public class HandshakeResponseEncoder extends MessageToByteEncoder<HandshakeResponse> {
  @Override
  protected void encode(ChannelHandlerContext ctx, HandshakeResponse msg, ByteBuf buf)
      throws Exception {
    buf.writeBoolean(msg.isSuccess());
    if (!msg.isSuccess()) {
      try (ByteBufOutputStream out = new ByteBufOutputStream(buf)) {
        StaticSerialization.writeString(msg.getFailureMessage(), out);
      }
    }
    // Remove ourself from the pipeline when the HandshakeResponse is encoded
    ctx.pipeline().remove(this);
  }
}
