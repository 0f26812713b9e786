/*
 * Counts channel lifecycle events into the messenger statistics. Registration, unregistration,
 * activation and deactivation each increment their own counter before the event is passed on.
 */
package com.vmware.gemfire.tcpmessenger.internal;

import com.vmware.gemfire.tcpmessenger.internal.statistics.TCPMessengerStatistics;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.jetbrains.annotations.NotNull;

public class ClientChannelStatisticsHandler extends ChannelInboundHandlerAdapter {
  final TCPMessengerStatistics statistics;

  public ClientChannelStatisticsHandler(TCPMessengerStatistics statistics) {
    this.statistics = statistics;
  }

  @Override
  public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
    this.statistics.incTCPChannelRegistered();
    // Calling the superclass forwards the event, so later handlers in the pipeline still receive
    // it.
    super.channelRegistered(ctx);
  }

  @Override
  public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
    this.statistics.incTCPChannelUnregistered();
    super.channelUnregistered(ctx);
  }

  @Override
  public void channelActive(@NotNull ChannelHandlerContext ctx) throws Exception {
    this.statistics.incTCPChannelsActivated();

    super.channelActive(ctx);
  }


  @Override
  public void channelInactive(@NotNull ChannelHandlerContext ctx) throws Exception {
    this.statistics.incTCPChannelDeactivated();

    super.channelInactive(ctx);
  }
}
