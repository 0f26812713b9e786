package com.vmware.gemfire.tcpmessenger.internal;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.Arrays;

import org.apache.geode.logging.internal.log4j.api.LogService;
import org.apache.logging.log4j.Logger;

public class ServerMagicHandler extends SimpleChannelInboundHandler<ByteBuf> {

  private static final Logger logger = LogService.getLogger();

  // The bytes of reads too short to hold the whole magic, joined with the next read.
  private ByteBuf received = Unpooled.EMPTY_BUFFER;

  protected ServerMagicHandler() {
    // Autorelease is off because the buffer is forwarded to the next handler, which then owns it.
    super(false /* autorelease */);
  }

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
    in = ByteToMessageDecoder.MERGE_CUMULATOR.cumulate(ctx.alloc(), received, in);
    if (in.readableBytes() < ClientMagicHandler.GEMFIRE_TCP_MESSENGER_MAGIC.length) {
      // there are no complete magic numbers to read, keep the bytes for the next read
      received = in;
      return;
    }
    received = Unpooled.EMPTY_BUFFER;
    // The next four bytes are consumed, so only the data after the magic is forwarded.
    final byte[] magic = new byte[ClientMagicHandler.GEMFIRE_TCP_MESSENGER_MAGIC.length];
    in.readBytes(magic);
    if (Arrays.equals(magic, ClientMagicHandler.GEMFIRE_TCP_MESSENGER_MAGIC)) {
      // Removed before forwarding, so later reads skip the magic check.
      ctx.pipeline().remove(this);
      ctx.fireChannelRead(in);
    } else {
      logger.info("{} connection by incompatible client was rejected.",
              Shared.logHeading(Server.SUB_COMPONENT_DESCRIPTOR, ctx.channel()));
      // Any mismatch closes the connection.
      in.release();
      ctx.close();
    }
  }

  @Override
  public void handlerRemoved(ChannelHandlerContext ctx) {
    // A connection closed before the whole magic arrived releases the bytes it kept.
    received.release();
  }
}
