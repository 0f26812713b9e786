package com.vmware.gemfire.tcpmessenger.internal;

import com.vmware.gemfire.tcpmessenger.internal.ssl.SslConfiguration;
import com.vmware.gemfire.tcpmessenger.internal.ssl.SslDisabledConfiguration;
import com.vmware.gemfire.tcpmessenger.internal.statistics.TCPMessengerStatistics;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.pool.AbstractChannelPoolMap;
import io.netty.channel.pool.ChannelPool;
import io.netty.channel.pool.FixedChannelPool;
import io.netty.util.concurrent.FutureListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.geode.internal.serialization.DSFIDSerializer;
import org.apache.geode.internal.serialization.DataSerializableFixedID;
import org.apache.geode.logging.internal.log4j.api.LogService;
import org.apache.logging.log4j.Logger;

/**
 * Sends messages to servers through one channel pool per ServerIdentifier, all running on the
 * given event loop group.
 */
public class Client implements AutoCloseable, ClientResources {
  private static final Logger logger = LogService.getLogger();

  static final String SUB_COMPONENT_DESCRIPTOR = "Client";
  private final EventLoopGroup group;
  private final ConnectionPoolMap<?> poolMap;
  private final TCPMessengerStatistics statistics;

  // Tcp client to send messages to servers.
  public <H> Client(DSFIDSerializer serializer,
      Class<? extends Channel> channelClass,
      EventLoopGroup group, ClientDataSerializer<H> clientDataSerializer,
      ClientDataFactory<H> clientDataFactory, TCPMessengerStatistics statistics) {
    this(serializer, channelClass, group, clientDataSerializer, clientDataFactory,
        new SslDisabledConfiguration(), statistics);
  }

  public <H> Client(DSFIDSerializer serializer,
      Class<? extends Channel> channelClass, EventLoopGroup group,
      ClientDataSerializer<H> clientDataSerializer, ClientDataFactory<H> clientDataFactory,
      SslConfiguration sslConfiguration, TCPMessengerStatistics statistics) {
    this.group = group;
    this.statistics = statistics;
    this.poolMap =
        new ConnectionPoolMap<>(serializer, clientDataSerializer, clientDataFactory, sslConfiguration,
            statistics, channelClass, group);
  }


  /**
   * Closes this Client by closing its pooled connections including the underlying channels, then
   * shuts down its event loop group.
   */
  @Override
  public void close() {
    // Connections are closed first because sending the shutdown messages needs the event loop that
    // is shut down next.
    closeConnections();
    group.shutdownGracefully();
  }

  /**
   * Sends one ShutdownMessage to each server that has a pool. The result completes when all sends
   * finish, and fails if any of them fails.
   */
  private CompletableFuture<Void> sendShutdownMessageToConnections() {
    DataSerializableFixedID shutdownMessage = new ShutdownMessage();
    List<CompletableFuture> shutdownFutures = new ArrayList<>(poolMap.size());

    for (Map.Entry<ServerIdentifier, ChannelPool> poolEntry : poolMap) {
      ServerIdentifier serverIdentifier = poolEntry.getKey();

      CompletableFuture<Void> sendFuture = send(shutdownMessage, serverIdentifier);

      shutdownFutures.add(sendFuture);

    }

    // With no pools the array is empty and the returned future is already complete.
    return CompletableFuture.allOf(shutdownFutures.toArray(new CompletableFuture[0]));
  }

  public void closeConnections() {
    CompletableFuture<Void> shutdownMessagesSent = sendShutdownMessageToConnections();

    // The pools are closed whether the shutdown sends succeeded or failed. Async, so closing runs
    // on the common pool rather than on an event loop thread.
    CompletableFuture<Void> poolClosed =
        shutdownMessagesSent.whenCompleteAsync((result, exception) -> poolMap.closeNicely());

    // After 10 seconds this returns even if the pools are still closing.
    try {
      // Wait up to 10 seconds for the pool map to close.
      poolClosed.get(10, TimeUnit.SECONDS);
    } catch (InterruptedException interrupted) {
      // The wait is given up, and the interrupt is kept for the caller.
      Thread.currentThread().interrupt();
    } catch (ExecutionException | TimeoutException ignored) {
      // We are closing, so errors while closing are ignored.
    }
  }


  /**
   * Client uses pooled connections for writing to the server. Before writing we acquire a
   * channel from the connection pool, and after writing we release the same connection to the
   * pool for later use again.
   *
   * @param payload A {@link DataSerializableFixedID} object to be sent to the server.
   * @param server {@link ServerIdentifier} of the server to which the {@code payload} is sent.
   * @return Returns a {@link CompletableFuture} which completes when the {@code payload} has been
   *         written to the server.
   */
  public CompletableFuture<Void> send(DataSerializableFixedID payload,
      ServerIdentifier server) {
    CompletableFuture<Void> completableFuture = new CompletableFuture<>();

    // AbstractChannelPoolMap.get creates a pool if the server has none yet, so sending to a new
    // server opens a pool.
    ChannelPool channelPool = poolMap.get(server);

    // Counted before acquire and uncounted in the listener, whether the acquire succeeds or fails.
    statistics.incTCPAcquireConnectionPending();
    channelPool.acquire().addListener(((FutureListener<Channel>) acquireChannelFuture -> {
      statistics.decTCPAcquireConnectionPending();

      if (acquireChannelFuture.isSuccess()) {
        Channel channel = acquireChannelFuture.getNow();
        try {
          // The channel goes back to the pool once the write is queued, not when it completes.
          // Other senders may share it while this write is in flight.
          writeToChannel(channel, payload, completableFuture, statistics);
        } finally {
          channelPool.release(channel);
        }
      } else {
        // No channel was acquired, so there is nothing to release.
        completableFuture.completeExceptionally(acquireChannelFuture.cause());
      }
    }));
    return completableFuture;
  }

  /**
   * Indicates whether the pool map contains a connection pool for the {@link ServerIdentifier}.
   *
   * @return returns true when the pool map contains a pool for the {@code key}.
   */
  @Override
  public boolean hasConnectionPoolFor(ServerIdentifier key) {
    return poolMap.contains(key);
  }

  /**
   * Get count of connections from the pool for a particular server.
   *
   * @param key {@link ServerIdentifier }
   * @return acquired connection count.
   */
  @Override
  public int pooledConnectionCountFor(ServerIdentifier key) {
    // As in send(), asking about an unknown server creates an empty pool for it.
    ChannelPool channelPool = poolMap.get(key);
    // Only FixedChannelPool tracks acquired channels; any other pool type throws.
    if (channelPool instanceof FixedChannelPool) {
      FixedChannelPool fcp = (FixedChannelPool) channelPool;
      return fcp.acquiredChannelCount();
    }

    throw new UnsupportedOperationException(
        "channel pool doesn't support acquiring channel count");
  }

  AbstractChannelPoolMap<ServerIdentifier, ChannelPool> getPoolMap() {
    return poolMap;
  }

  private static void writeToChannel(Channel channel, DataSerializableFixedID payload,
                                     CompletableFuture<Void> completableFuture, TCPMessengerStatistics statistics) {
    channel.writeAndFlush(payload).addListener((ChannelFutureListener) channelFuture -> {
      if (channelFuture.isSuccess()) {
        statistics.incTCPMessagesSent();
        completableFuture.complete(null);
      } else {
        // write or flush failed, so close the channel
        channelFuture.channel().close();
        completableFuture.completeExceptionally(channelFuture.cause());
      }
    });

  }
}
