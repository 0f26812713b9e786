/*
 * Last handshake step on the server: takes the HandshakeStuff produced by ServerHandshakeHandler
 * and lets a PostHandshake callback reshape the channel pipeline with the receiver and client
 * version.
 */
package com.vmware.gemfire.tcpmessenger.internal;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;

import org.apache.geode.internal.serialization.DataSerializableFixedID;
import org.apache.geode.internal.serialization.KnownVersion;

public class ServerPostHandshakeHandler<H, T extends DataSerializableFixedID>
    extends SimpleChannelInboundHandler<HandshakeStuff<T>> {

  private final PostHandshake<T> postHandshake;

  public ServerPostHandshakeHandler(final PostHandshake<T> postHandshake) {
    this.postHandshake = postHandshake;
  }

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, HandshakeStuff<T> msg) {
    postHandshake.updatePipeline(ctx.pipeline(), msg.messageReceiver, msg.clientVersion);
  }

  /**
   * Called with the live pipeline for each HandshakeStuff message, so implementations can add or
   * remove handlers in place.
   */
  interface PostHandshake<T extends DataSerializableFixedID> {
    void updatePipeline(final ChannelPipeline channelPipeline, MessageReceiver<T> messageReceiver, KnownVersion clientVersion);
  }
}
