/*
 * Final inbound stage of a server connection: each decoded DataSerializableFixedID message is
 * counted in the statistics and handed to the MessageReceiver. Any exception closes the
 * connection; I/O errors are logged as warnings and all others as errors.
 */
package com.vmware.gemfire.tcpmessenger.internal;

import com.vmware.gemfire.tcpmessenger.internal.statistics.TCPMessengerStatistics;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.IOException;

import org.apache.geode.internal.serialization.DataSerializableFixedID;
import org.apache.geode.logging.internal.log4j.api.LogService;
import org.apache.logging.log4j.Logger;

/**
 * Handles incoming messages on the server side and passes them to the receiver.
 */
class ServerHandler<T extends DataSerializableFixedID>
    extends SimpleChannelInboundHandler<DataSerializableFixedID> {

  private static final Logger logger = LogService.getLogger();
  private final MessageReceiver<T> receiver;
  private final TCPMessengerStatistics statistics;

  public ServerHandler(MessageReceiver<T> receiver, TCPMessengerStatistics statistics) {
    this.receiver = receiver;
    this.statistics = statistics;
  }

  @Override
  public void channelRead0(ChannelHandlerContext ctx, DataSerializableFixedID incomingBatch) {
    // Counted before delivery, so a message whose receiver throws is still recorded; the raw cast
    // on the next line passes any DataSerializableFixedID through regardless of T.
    this.statistics.incTCPMessageReceived();
    ((MessageReceiver) receiver).messageReceived(incomingBatch);
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable throwable) {
    if (throwable instanceof IOException) {
      logger.warn("{} got an I/O exception communicating with client: {}",
          Shared.logHeading(Server.SUB_COMPONENT_DESCRIPTOR, ctx.channel()), throwable);
    } else {
      logger.error("{} got exception communicating with client",
          Shared.logHeading(Server.SUB_COMPONENT_DESCRIPTOR, ctx.channel()), throwable);
    }
    // Closing here means no further messages are read on this client connection.
    ctx.close();
  }
}
