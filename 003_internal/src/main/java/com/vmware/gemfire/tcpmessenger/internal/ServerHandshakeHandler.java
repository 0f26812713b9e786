/*
 * Answers a client's handshake request on the server: it asks the receiver factory for a
 * MessageReceiver built from the client data, replies with a success or failure HandshakeResponse,
 * and on success passes the receiver and client version downstream as HandshakeStuff, which
 * ServerPostHandshakeHandler uses to reshape the pipeline. A failed receiver creation closes the
 * connection after the refusal is flushed, and any pipeline exception closes it too.
 */
package com.vmware.gemfire.tcpmessenger.internal;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.ssl.NotSslRecordException;

import org.apache.geode.internal.serialization.DataSerializableFixedID;
import org.apache.geode.internal.serialization.KnownVersion;
import org.apache.geode.internal.serialization.Versioning;
import org.apache.geode.logging.internal.log4j.api.LogService;
import org.apache.logging.log4j.Logger;

/**
 * Handles handshake request from client and responds accordingly.
 */
public class ServerHandshakeHandler<H, T extends DataSerializableFixedID>
    extends SimpleChannelInboundHandler<HandshakeRequest<H>> {

  private static final Logger logger = LogService.getLogger();

  private final MessageReceiverFactory<H, T> receiverFactory;

  public ServerHandshakeHandler(final MessageReceiverFactory<H, T> receiverFactory) {
    this.receiverFactory = receiverFactory;
  }

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, HandshakeRequest<H> msg) throws Exception {
    final MessageReceiver<T> messageReceiver;
    try {
      messageReceiver = receiverFactory.createReceiver(msg.getClientData());
    } catch (Exception e) {
      logger.info("{} Handshake failed due to {}", Shared.logHeading("server", ctx.channel()), e.toString());
      // The exception message is sent back to the client; the listener closes the channel once the
      // write completes, whether or not it succeeded.
      final ChannelFuture future = ctx.writeAndFlush(new HandshakeResponse(false, e.getMessage()));

      // close the channel after flush.
      future.addListener(f -> ctx.close());
      return;
    }

    ctx.writeAndFlush(new HandshakeResponse(true, null));

    // A client version the server does not recognise is treated as KnownVersion.CURRENT.
    final KnownVersion clientVersion =
        Versioning.getKnownVersionOrDefault(msg.getClientVersion(), KnownVersion.CURRENT);

    ctx.fireChannelRead(new HandshakeStuff<>(messageReceiver, clientVersion));
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable throwable) {
    // Plain bytes reaching the TLS handler surface as a DecoderException wrapping
    // NotSslRecordException, which is logged briefly without a stack trace.
    if (throwable instanceof DecoderException && throwable.getCause() instanceof NotSslRecordException) {

      logger.info("{} connection was rejected because client is not configured to use SSL/TLS",
              Shared.logHeading(Server.SUB_COMPONENT_DESCRIPTOR, ctx.channel()));
    } else {
      logger.error("{} got exception communicating with client during handshake",
              Shared.logHeading(Server.SUB_COMPONENT_DESCRIPTOR, ctx.channel()), throwable);
    }
    ctx.close();
  }
}
