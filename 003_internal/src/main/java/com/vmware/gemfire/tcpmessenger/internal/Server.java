package com.vmware.gemfire.tcpmessenger.internal;

import com.vmware.gemfire.tcpmessenger.internal.ssl.SslConfiguration;
import com.vmware.gemfire.tcpmessenger.internal.ssl.SslDisabledConfiguration;
import com.vmware.gemfire.tcpmessenger.internal.statistics.TCPMessengerStatistics;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.socket.ServerSocketChannel;
import io.netty.util.concurrent.EventExecutorGroup;

import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Optional;
import java.util.function.IntUnaryOperator;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.apache.geode.internal.serialization.DSFIDSerializer;
import org.apache.geode.internal.serialization.DataSerializableFixedID;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Accepts client connections and sets up a receiver to process incoming messages.
 *
 * <p>
 * Given that an unknown number of peer groups with unknown members may connect to the
 * server, we create a new receiver upon accepting each client socket connection.
 *
 * <p>
 * In order to block until the server is ready to accept connections, the user is required to call
 * {@link Server#startAcceptingConnections()} shortly after creating an instance.
 *
 * @param <H> provided by the sender and passed to the receiver
 */
public class Server<H, T extends DataSerializableFixedID> extends AbstractServer<H, T> {

  /**
   * Sub-component name used in log headings for the server and its handlers.
   */
  static final String SUB_COMPONENT_DESCRIPTOR = "Server";

  private final Channel serverChannel;
  private final ClientDataSerializer<H> clientDataSerializer;

  /**
   * Create a {@link Stream} of integers covering every port from startInclusive to endInclusive,
   * of length endInclusive - startInclusive + 1. If endInclusive < startInclusive, or
   * startInclusive < 1, throw an IllegalArgumentException.
   *
   * <p>
   * Using the random number generator, determine the starting port of the stream; the following
   * ports increase by one and wrap around from endInclusive back to startInclusive.
   */
  public static Stream<Integer> candidatePorts(int startInclusive, int endInclusive,
                                               IntUnaryOperator random) {

    if (endInclusive < startInclusive) {
      throw new IllegalArgumentException(
          String.format(
              "portRangeLast (%d) must be >= portRangeFirst (%d)", endInclusive, startInclusive));
    }

    if (startInclusive < 1) {
      throw new IllegalArgumentException(
          String.format("portRangeFirst (%d) must be greater than zero", startInclusive));
    }

    // For range 100..104, the total is 5. If random returns 3, the stream is 103, 104, 100, 101,
    // 102.
    final int totalNumberOfPorts = endInclusive - startInclusive + 1;
    // random must return a value in [0, totalNumberOfPorts) for the first port to lie inside the
    // range.
    final int startingPort = startInclusive + random.applyAsInt(totalNumberOfPorts);
    // The modulo wraps the end back to the start. For example, after 104 comes 100 + (5 % 5) =
    // 100.
    final UnaryOperator<Integer> nextPort = previousPort ->
        startInclusive + (previousPort - startInclusive + 1) % totalNumberOfPorts;
    // Return a stream of length totalNumberOfPorts, starting at random port in range
    // and wrapping around to the beginning.
    return Stream.iterate(startingPort, nextPort).limit(totalNumberOfPorts);
  }

  /**
   * Binds to the first available port in the specified range.
   *
   * @throws BindException if no port is available in the specified range.
   */
  public Server(String host, int portRangeFirstInclusive, int portRangeLastInclusive,
                IntUnaryOperator randomization, DSFIDSerializer serializer, EventLoopGroup bossGroup,
                EventLoopGroup workerGroup, EventExecutorGroup blockableGroup,
                Class<? extends ServerSocketChannel> channelClass, boolean autoRead,
                ClientDataSerializer<H> clientDataSerializer,
                MessageReceiverFactory<H, T> messageReceiverFactory,
                TCPMessengerStatistics statistics)
      throws BindException {
    // Same as the next constructor, with SSL disabled.
    this(host, portRangeFirstInclusive, portRangeLastInclusive, randomization, serializer,
        bossGroup, workerGroup, blockableGroup, channelClass, autoRead, clientDataSerializer,
        messageReceiverFactory, new SslDisabledConfiguration(), statistics);
  }

  /**
   * Binds to the first available port in the specified range.
   *
   * @throws BindException if no port is available in the specified range.
   */
  public Server(String host, int portRangeFirstInclusive, int portRangeLastInclusive,
                IntUnaryOperator randomization, DSFIDSerializer serializer, EventLoopGroup bossGroup,
                EventLoopGroup workerGroup, EventExecutorGroup blockableGroup,
                Class<? extends ServerSocketChannel> channelClass, boolean autoRead,
                ClientDataSerializer<H> clientDataSerializer,
                MessageReceiverFactory<H, T> messageReceiverFactory,
                SslConfiguration sslConfiguration,
                TCPMessengerStatistics statistics)
      throws BindException {
    // The superclass receives the groups and factory before the bootstrap is built, because the
    // initializer reads them.
    super(messageReceiverFactory, bossGroup, workerGroup, blockableGroup, sslConfiguration);
    ServerBootstrap serverBootstrap =
        createServerBootstrap(serializer, channelClass, sslConfiguration, statistics);
    // AUTO_READ is set on the listening channel only. While it is off, the bound socket accepts no
    // connections until startAcceptingConnections runs.
    if (!autoRead) {
      serverBootstrap.option(ChannelOption.AUTO_READ, false);
    }
    // Assigned before binding because accepted connections read this field in initChannel as soon
    // as the socket is listening.
    this.clientDataSerializer = clientDataSerializer;
    this.serverChannel = createChannel(
        host,
        portRangeFirstInclusive,
        portRangeLastInclusive,
        serverBootstrap,
        randomization);
  }

  /**
   * Binds to the specified port.
   */
  public Server(SocketAddress socketAddress, DSFIDSerializer serializer,
                EventLoopGroup bossGroup, EventLoopGroup workerGroup, EventExecutorGroup blockableGroup,
                Class<? extends ServerChannel> channelClass, boolean autoRead,
                ClientDataSerializer<H> clientDataSerializer,
                MessageReceiverFactory<H, T> messageReceiverFactory,
                TCPMessengerStatistics statistics)
      throws BindException {
    // Same as the next constructor, with SSL disabled.
    this(socketAddress, serializer, bossGroup, workerGroup,
        blockableGroup, channelClass, autoRead, clientDataSerializer, messageReceiverFactory,
        new SslDisabledConfiguration(), statistics);
  }

  /**
   * Binds to the specified port.
   */
  public Server(SocketAddress socketAddress, DSFIDSerializer serializer,
                EventLoopGroup bossGroup, EventLoopGroup workerGroup, EventExecutorGroup blockableGroup,
                Class<? extends ServerChannel> channelClass, boolean autoRead,
                ClientDataSerializer<H> clientDataSerializer,
                MessageReceiverFactory<H, T> messageReceiverFactory,
                SslConfiguration sslConfiguration,
                TCPMessengerStatistics statistics)
      throws BindException {
    super(messageReceiverFactory, bossGroup, workerGroup, blockableGroup, sslConfiguration);
    ServerBootstrap serverBootstrap =
        createServerBootstrap(serializer, channelClass, sslConfiguration, statistics);
    // AUTO_READ off keeps the bound socket from accepting until startAcceptingConnections.
    if (!autoRead) {
      serverBootstrap.option(ChannelOption.AUTO_READ, false);
    }
    // Must be set before binding; the child initializer reads it per accepted connection.
    this.clientDataSerializer = clientDataSerializer;
    this.serverChannel = createChannel(socketAddress, serverBootstrap);
  }

  // Last step in server initialization - listener will now accept connections.
  public void startAcceptingConnections() {
    // Repeated calls change nothing once reading is on.
    if (!serverChannel.config().isAutoRead()) {
      serverChannel.config().setAutoRead(true);
    }
  }

  @NotNull
  private ServerBootstrap createServerBootstrap(DSFIDSerializer serializer,
                                                Class<? extends ServerChannel> channelClass,
                                                SslConfiguration sslConfiguration,
                                                TCPMessengerStatistics statistics) {
    // Each accepted connection gets its own server pipeline and is registered in acceptedChannels.
    ServerBootstrap serverBootstrap = new ServerBootstrap();
    serverBootstrap
        .group(bossGroup, workerGroup)
        .channel(channelClass)
        .childHandler(new ChannelInitializer<Channel>() {
          @Override
          protected void initChannel(@NotNull Channel ch) {
            ProtocolDefinition
                .createServerPipeline(ch, serializer, acceptedChannels,
                    sslConfiguration, clientDataSerializer, messageReceiverFactory, statistics,
                    blockableGroup);
          }

          @Override
          public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // Reports failures while setting up an accepted connection's pipeline, and closes it.
            logger.error("{} got exception accepting connection from client",
                Shared.logHeading(SUB_COMPONENT_DESCRIPTOR, ctx.channel()), cause);
            ctx.close();
          }
        });
    return serverBootstrap;
  }

  public InetAddress getInetAddress() {
    return getInetSocketAddress().getAddress();
  }

  public int getPort() {
    return getInetSocketAddress().getPort();
  }

  /**
   * Assumes an InetSocketAddress local address. Other address kinds fail this cast.
   */
  private InetSocketAddress getInetSocketAddress() {
    return (InetSocketAddress) this.serverChannel.localAddress();
  }

  @Override
  public boolean isServerChannelOpen() {
    return this.serverChannel.isOpen();
  }

  @Override
  public void close() {
    // The listening socket is fully closed before superclass cleanup, so no new connection arrives
    // during it.
    this.serverChannel.close().awaitUninterruptibly();
    super.close();
  }

  @Nullable
  private static Channel createChannel(SocketAddress socketAddress,
                                       ServerBootstrap serverBootstrap) {
    ChannelFuture channelFuture = serverBootstrap.bind(socketAddress);
    // syncUninterruptibly rethrows a failed bind, so an address in use propagates out of the
    // constructor.
    channelFuture.syncUninterruptibly();
    return channelFuture.channel();
  }

  private static Channel createChannel(String host, int portRangeFirstInclusive,
                                       int portRangeLastInclusive, ServerBootstrap serverBootstrap,
                                       IntUnaryOperator randomization) throws BindException {
    // Ports are tried in candidate order, and findFirst stops binding after the first success.
    Optional<Channel> channelOptional =
        candidatePorts(portRangeFirstInclusive, portRangeLastInclusive, randomization)
            .flatMap(port -> {
              try {
                ChannelFuture channelFuture = serverBootstrap.bind(host, port);
                channelFuture.syncUninterruptibly();
                if (channelFuture.isSuccess()) {
                  return Stream.of(channelFuture.channel());
                }
              } catch (final Throwable e) {
                // Logged at debug level because occupied ports are expected while scanning.
                if (logger.isDebugEnabled()) {
                  logger.debug("{} was unable to bind to (host:port) ({}:{})",
                      Shared.logHeading(SUB_COMPONENT_DESCRIPTOR),
                      host, port, e);
                }
                // Only a BindException moves on to the next port; any other error aborts the whole
                // search.
                if (!(e instanceof BindException)) {
                  throw e;
                }
              }
              return Stream.empty();
            })
            .findFirst();
    // Reached only when every port in the range failed to bind.
    return channelOptional.orElseThrow(() -> new BindException(
        String.format("Unable to bind to port in range [%d,%d]",
            portRangeFirstInclusive, portRangeLastInclusive)));
  }
}
