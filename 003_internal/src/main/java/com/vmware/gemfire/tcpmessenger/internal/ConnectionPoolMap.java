/*
 * Keeps one lazily created channel pool per server, each limited to a single connection.
 * AbstractChannelPoolMap calls newPool the first time a ServerIdentifier is requested. Every pool
 * shares the event loop group, channel class, serializers, SSL settings and statistics held here.
 * The volatile closed flag is checked by newPool and is also exposed to each pool's pipeline
 * through isClosed, so closeNicely sets it before the pools are closed.
 */
package com.vmware.gemfire.tcpmessenger.internal;

import com.vmware.gemfire.tcpmessenger.internal.ssl.SslConfiguration;
import com.vmware.gemfire.tcpmessenger.internal.statistics.TCPMessengerStatistics;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.pool.AbstractChannelPoolMap;
import io.netty.channel.pool.ChannelPool;
import io.netty.channel.pool.ChannelPoolHandler;
import io.netty.channel.pool.FixedChannelPool;

import org.apache.geode.internal.serialization.DSFIDSerializer;

class ConnectionPoolMap<H> extends AbstractChannelPoolMap<ServerIdentifier, ChannelPool> {

  private final DSFIDSerializer serializer;
  private final ClientDataSerializer<H> clientDataSerializer;
  private final ClientDataFactory<H> clientDataFactory;
  private final SslConfiguration sslConfiguration;
  private final TCPMessengerStatistics statistics;
  private final Class<? extends Channel> channelClass;
  private final EventLoopGroup group;
  private volatile boolean closed;

  public ConnectionPoolMap(DSFIDSerializer serializer,
                           ClientDataSerializer<H> clientDataSerializer,
                           ClientDataFactory<H> clientDataFactory,
                           SslConfiguration sslConfiguration,
                           TCPMessengerStatistics statistics, Class<? extends Channel> channelClass, EventLoopGroup group) {
    this.serializer = serializer;
    this.clientDataSerializer = clientDataSerializer;
    this.clientDataFactory = clientDataFactory;
    this.sslConfiguration = sslConfiguration;
    this.statistics = statistics;
    this.channelClass = channelClass;
    this.group = group;
  }

  private boolean isClosed() {
    return closed;
  }

  @Override
  protected ChannelPool newPool(ServerIdentifier key) {
    // Once closed, a request for a server that has no pool yet fails with ClientClosedException
    // instead of opening a connection.
    if (closed) {
      throw new ClientClosedException(String.format("Cannot create a new connection to %s, this client is closed", key));
    }
    ChannelPoolHandler channelPoolHandler = new ClientPoolHandler<>(serializer, key, clientDataSerializer, clientDataFactory, sslConfiguration, statistics, this::isClosed);
    Bootstrap bootstrap = new Bootstrap();
    bootstrap.group(group).channel(channelClass);
    // The last argument caps the pool at one channel, so all traffic to a server shares one
    // connection and further acquires wait until it is released.
    return new FixedChannelPool(bootstrap.remoteAddress(key.getSocketAddress()), channelPoolHandler, 1);
  }

  public void closeNicely() {
    closed = true;
    super.close();
  }
}
