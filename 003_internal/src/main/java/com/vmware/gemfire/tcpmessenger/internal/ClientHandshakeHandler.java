/*
 * Makes each outbound write's promise wait for the server's handshake answer. The first write
 * sends a HandshakeRequest carrying the current version and client data made for this server. Each
 * caller's promise completes only when both its own write and the shared handshake promise
 * succeed. A HandshakeResponse removes this handler from the pipeline and succeeds or fails that
 * promise, while other reads pass through. If the channel goes inactive first, the promise fails
 * with an IOException, which fails the pending writes too.
 */
package com.vmware.gemfire.tcpmessenger.internal;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandler;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.util.concurrent.PromiseCombiner;

import java.io.IOException;

import org.apache.geode.internal.serialization.KnownVersion;
import org.jetbrains.annotations.NotNull;

class ClientHandshakeHandler<H> extends ChannelOutboundHandlerAdapter implements ChannelInboundHandler {
  private final ClientDataFactory<H> clientDataFactory;
  /**
   * Shared by every write made before the response, so all of them complete or fail together.
   */
  private final ChannelPromise handshakeCompleted;
  /**
   * This is not synchronized; Netty calls write on the channel's event loop.
   */
  private boolean handshakeSent;
  private final ServerIdentifier serverIdentifier;

  public ClientHandshakeHandler(ClientDataFactory<H> clientDataFactory, Channel channel, ServerIdentifier serverIdentifier) {
    this.clientDataFactory = clientDataFactory;
    this.handshakeCompleted = channel.newPromise();
    this.serverIdentifier = serverIdentifier;
  }

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
    // The request is written through ctx, so it goes to the next outbound handler and does not
    // re-enter this write; it precedes the payload on the wire.
    sendHandshake(ctx);

    ChannelPromise writeCompletedPromise = ctx.newPromise();
    PromiseCombiner promiseCombiner = new PromiseCombiner(ctx.executor());
    promiseCombiner.add(writeCompletedPromise);
    promiseCombiner.add(handshakeCompleted);
    // The caller's promise succeeds when both added promises succeed and fails if either fails.
    promiseCombiner.finish(promise);

    // A fresh promise goes downstream so that the write alone cannot complete the caller's
    // promise.
    super.write(ctx, msg, writeCompletedPromise);
  }

  @Override
  public void channelRead(@NotNull ChannelHandlerContext ctx, @NotNull Object msg) throws Exception {
    if (!(msg instanceof HandshakeResponse)) {
      ctx.fireChannelRead(msg);
      return;
    }
    processResponse(ctx, (HandshakeResponse) msg);
  }

  private void processResponse(@NotNull ChannelHandlerContext ctx, HandshakeResponse msg) {
    // Remove the handshake handler from the pipeline
    ctx.pipeline().remove(this);

    boolean success = msg.isSuccess();
    if (success) {
      handshakeCompleted.setSuccess();
    } else {
      handshakeCompleted.setFailure(new HandshakeFailedException(msg.getFailureMessage()));
    }
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    // The isDone check stops setFailure from throwing when a response has already completed the
    // promise.
    if (!handshakeCompleted.isDone()) {
      handshakeCompleted.setFailure(new IOException("Channel was closed before handshake response received"));
    }
    ctx.fireChannelInactive();
  }

  private void sendHandshake(ChannelHandlerContext ctx) throws IOException {
    // This guard keeps it to one request per channel no matter how many writes occur.
    if (handshakeSent) {
      return;
    }
    handshakeSent = true;
    ctx.writeAndFlush(new HandshakeRequest<>(KnownVersion.CURRENT, clientDataFactory.newConnection(serverIdentifier)));
  }

  @Override
  public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
    ctx.fireChannelRegistered();
  }

  @Override
  public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
    ctx.fireChannelUnregistered();
  }

  @Override
  public void channelActive(ChannelHandlerContext ctx) throws Exception {
    ctx.fireChannelActive();
  }

  @Override
  public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
    ctx.fireChannelReadComplete();
  }

  @Override
  public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
    ctx.fireUserEventTriggered(evt);
  }

  @Override
  public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
    ctx.fireChannelWritabilityChanged();
  }
}
