/*
 * Handles inbound traffic on a client channel: it drops every inbound message, and on any
 * exception it logs and then closes the channel. I/O exceptions are logged as warnings only while
 * the pool map is still open, so that closing the pool does not log expected errors. Other
 * exceptions are logged as a warning when the channel is connected to itself, and otherwise as an
 * error.
 */
package com.vmware.gemfire.tcpmessenger.internal;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.apache.geode.logging.internal.log4j.api.LogService;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A ChannelInboundHandlerAdapter that handles inbound messages and exceptions on a client
 * {@code Channel}.
 */
class ClientHandler extends ChannelInboundHandlerAdapter {
  private static final Logger logger = LogService.getLogger();

  private final BooleanSupplier isPoolMapClosedSupplier;

  ClientHandler(BooleanSupplier isPoolMapClosedSupplier) {
    this.isPoolMapClosedSupplier = isPoolMapClosedSupplier;
  }

  @Override
  public void channelRead(@NotNull ChannelHandlerContext ctx, @NotNull Object msg) {
    // Clients do not receive messages; inbound messages are ignored.
  }

  /**
   * When an exception occurs, log it and close the channel.
   */
  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable throwable) {
    Channel channel = ctx.channel();
    if (throwable instanceof IOException) {
      // The supplier is asked at the time of each exception, so it sees the pool map's current
      // state.
      if (!isPoolMapClosedSupplier.getAsBoolean()) {
        logger.warn("{} got an I/O exception communicating with server: {}",
            Shared.logHeading(Client.SUB_COMPONENT_DESCRIPTOR, channel), throwable);
      }
    } else {
      if (isConnectedToItself(channel)) {
        logger.warn("{} got exception because client accidentally connected to itself: {}",
            Shared.logHeading(Client.SUB_COMPONENT_DESCRIPTOR, channel), throwable);
      } else {
        logger.error("{} got exception communicating with server",
            Shared.logHeading(Client.SUB_COMPONENT_DESCRIPTOR, channel), throwable);
      }
    }
    // close the channel
    ctx.close();
  }

  private boolean isConnectedToItself(Channel channel) {
    // Equal local and remote addresses mean the socket connected to its own port, as in a TCP
    // simultaneous open to a local ephemeral port.
    return channel.localAddress().equals(channel.remoteAddress());
  }
}
