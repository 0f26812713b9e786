package com.vmware.gemfire.tcpmessenger.internal;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Arrays;

import org.apache.geode.logging.internal.log4j.api.LogService;
import org.apache.logging.log4j.Logger;

public class ServerMagicHandler extends SimpleChannelInboundHandler<ByteBuf> {

  private static final Logger logger = LogService.getLogger();

  protected ServerMagicHandler() {
    // Autorelease is off because the buffer is forwarded to the next handler, which then owns it.
    super(false /* autorelease */);
  }

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
    if (in.readableBytes() < ClientMagicHandler.GEMFIRE_TCP_MESSENGER_MAGIC.length) {
      // there are no complete magic numbers to read, exit
      return;
    }
    // The next four bytes are consumed, so only the data after the magic is forwarded.
    final byte[] magic = new byte[4];
    in.readBytes(magic);
    if (Arrays.equals(magic, ClientMagicHandler.GEMFIRE_TCP_MESSENGER_MAGIC)) {
      // Removed before forwarding, so later reads skip the magic check.
      ctx.pipeline().remove(this);
      ctx.fireChannelRead(in);
    } else {
      logger.info("{} connection by incompatible client was rejected.",
              Shared.logHeading(Server.SUB_COMPONENT_DESCRIPTOR, ctx.channel()));
      // Any mismatch closes the connection.
      ctx.close();
    }
  }
}
