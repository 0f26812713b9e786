/*
 * Builds the client-side channel pipeline for each new connection that a per-server connection
 * pool opens. ConnectionPoolMap.newPool makes one instance per ServerIdentifier. The server
 * version and unresolved socket address are read from that identifier once, at construction. Each
 * time the pool creates a channel, everything is forwarded to
 * ProtocolDefinition.createClientPipeline. The supplier reports whether the owning pool map has
 * been closed, and it is handed down to the pipeline's ClientHandler.
 */
package com.vmware.gemfire.tcpmessenger.internal;

import com.vmware.gemfire.tcpmessenger.internal.ssl.SslConfiguration;
import com.vmware.gemfire.tcpmessenger.internal.statistics.TCPMessengerStatistics;

import io.netty.channel.Channel;
import io.netty.channel.pool.AbstractChannelPoolHandler;

import java.net.SocketAddress;
import java.util.function.BooleanSupplier;

import org.apache.geode.internal.serialization.DSFIDSerializer;
import org.apache.geode.internal.serialization.Version;
import org.apache.geode.logging.internal.log4j.api.LogService;
import org.apache.logging.log4j.Logger;

class ClientPoolHandler<H> extends AbstractChannelPoolHandler {
  private static final Logger logger = LogService.getLogger();

  private final DSFIDSerializer serializer;
  private final Version serverVersion;
  private final ClientDataSerializer<H> clientDataSerializer;
  private final ClientDataFactory<H> clientDataFactory;
  private final SslConfiguration sslConfiguration;
  /**
   * Unresolved form of the server address, passed to the pipeline as the host for SSL endpoint
   * identification.
   */
  private final SocketAddress remoteHostSocketAddressUnresolved;
  private final TCPMessengerStatistics statistics;
  private final BooleanSupplier isPoolMapClosedSupplier;
  private final ServerIdentifier serverIdentifier;

  public ClientPoolHandler(DSFIDSerializer serializer,
                           ServerIdentifier serverIdentifier,
                           ClientDataSerializer<H> clientDataSerializer,
                           ClientDataFactory<H> clientDataFactory,
                           SslConfiguration sslConfiguration,
                           TCPMessengerStatistics statistics,
                           BooleanSupplier isPoolMapClosedSupplier) {
    this.serializer = serializer;
    serverVersion = serverIdentifier.getVersion();
    this.clientDataSerializer = clientDataSerializer;
    this.clientDataFactory = clientDataFactory;
    this.sslConfiguration = sslConfiguration;
    remoteHostSocketAddressUnresolved = serverIdentifier.getSocketAddressUnresolved();
    this.statistics = statistics;
    this.isPoolMapClosedSupplier = isPoolMapClosedSupplier;
    this.serverIdentifier = serverIdentifier;
  }

  @Override
  public void channelCreated(Channel ch) {
    if (logger.isDebugEnabled()) {
      logger.debug("{} has connected to server", Shared.logHeading(Client.SUB_COMPONENT_DESCRIPTOR, ch));
    }
    ProtocolDefinition.createClientPipeline(ch, serializer, serverVersion, clientDataSerializer,
        clientDataFactory, sslConfiguration,
        remoteHostSocketAddressUnresolved, statistics, isPoolMapClosedSupplier, serverIdentifier);
  }
}
