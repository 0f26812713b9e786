package com.vmware.gemfire.tcpmessenger.internal;

import com.vmware.gemfire.tcpmessenger.internal.statistics.TCPMessengerStatistics;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

/**
 * Counts outbound bytes for statistics and passes each message on unchanged; the outbound twin of
 * {@link RecordReadBytesHandler}.
 */
public class RecordWriteBytesHandler extends ChannelOutboundHandlerAdapter {

  private final TCPMessengerStatistics statistics;

  public RecordWriteBytesHandler(TCPMessengerStatistics statistics) {
    this.statistics = statistics;
  }

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
    // Must sit where messages are already ByteBufs; any other message type fails this cast.
    ByteBuf writeBuf = (ByteBuf) msg;
    this.statistics.incSentBytes(writeBuf.readableBytes());
    ctx.write(msg, promise);
  }
}
