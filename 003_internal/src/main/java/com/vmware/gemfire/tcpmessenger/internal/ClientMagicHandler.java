/*
 * On the first outbound write, writes the magic bytes without a flush ahead of the message and
 * then removes itself. Only the first message on a channel is prefixed, and the magic bytes go out
 * with the caller's flush.
 */
package com.vmware.gemfire.tcpmessenger.internal;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.nio.charset.StandardCharsets;

public class ClientMagicHandler extends ChannelOutboundHandlerAdapter {
  public static final byte[] GEMFIRE_TCP_MESSENGER_MAGIC = "GFTM".getBytes(StandardCharsets.US_ASCII);

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise callersPromise) throws Exception {
    final ByteBuf buf = ctx.alloc().ioBuffer();
    buf.writeBytes(GEMFIRE_TCP_MESSENGER_MAGIC);
    ctx.write(buf);
    ctx.pipeline().remove(this);
    super.write(ctx, msg, callersPromise);

  }
}
