/*
 * Inbound pipeline stage that adds each read buffer's size to the received-bytes statistic and
 * forwards the same, unread buffer to the next handler.
 */
package com.vmware.gemfire.tcpmessenger.internal;

import com.vmware.gemfire.tcpmessenger.internal.statistics.TCPMessengerStatistics;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.jetbrains.annotations.NotNull;

public class RecordReadBytesHandler extends ChannelInboundHandlerAdapter {

  private final TCPMessengerStatistics statistics;

  public RecordReadBytesHandler(TCPMessengerStatistics statistics) {
    this.statistics =  statistics;
  }

  @Override
  public void channelRead(final @NotNull ChannelHandlerContext ctx, final @NotNull Object msg) {
    ByteBuf readBuf = (ByteBuf) msg;
    this.statistics.incReceivedBytes(readBuf.readableBytes());
    // Passing msg on unchanged leaves releasing the buffer to later handlers.
    ctx.fireChannelRead(msg);
  }
}
