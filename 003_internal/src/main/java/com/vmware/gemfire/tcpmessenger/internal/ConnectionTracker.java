/*
 * Adds each server-side connection to a shared ChannelGroup when it becomes active, then passes
 * the event on so later handlers still see it.
 */
package com.vmware.gemfire.tcpmessenger.internal;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.group.ChannelGroup;

import org.jetbrains.annotations.NotNull;

public class ConnectionTracker extends ChannelInboundHandlerAdapter {

  private final ChannelGroup acceptedChannels;

  public ConnectionTracker(ChannelGroup acceptedChannels) {
    this.acceptedChannels = acceptedChannels;
  }

  @Override
  public void channelActive(@NotNull ChannelHandlerContext ctx) throws Exception {
    this.acceptedChannels.add(ctx.channel());
    super.channelActive(ctx);
  }
}
