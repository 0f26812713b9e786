/*
 * Assembles the Netty pipelines for both ends of a messenger connection. Each connection starts
 * with magic handlers and a length-prefixed handshake: the client sends its version and client
 * data, and the server answers with success or a failure message. The handshake handlers then drop
 * out, and ordinary length-prefixed DataSerializableFixedID frames flow. Inbound bytes pass
 * handlers in the order they were added and outbound writes pass them in reverse, so
 * LengthFieldPrepender adds each length after the encoders below it have run.
 */
package com.vmware.gemfire.tcpmessenger.internal;

import com.vmware.gemfire.tcpmessenger.internal.ssl.SslConfiguration;
import com.vmware.gemfire.tcpmessenger.internal.statistics.TCPMessengerStatistics;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.group.ChannelGroup;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.concurrent.EventExecutorGroup;

import java.net.SocketAddress;
import java.util.function.BooleanSupplier;

import org.apache.geode.internal.serialization.DSFIDSerializer;
import org.apache.geode.internal.serialization.DataSerializableFixedID;
import org.apache.geode.internal.serialization.Version;
import org.apache.geode.logging.internal.log4j.api.LogService;
import org.apache.logging.log4j.Logger;

/**
 * Defines the server and client channel pipelines of the messenger protocol
 */
class ProtocolDefinition {
  public static final String PROTOCOL_TRACING_PROPERTY = "gemfire.messenger.protocol-tracing";
  public static final String BYTE_TRACING_PROPERTY = "gemfire.messenger.byte-tracing";
  /**
   * Bounds only the handshake frame read by HandshakeRequestDecoder; frames after the handshake
   * may be up to Integer.MAX_VALUE bytes.
   */
  public static final int MAX_HANDSHAKE_SIZE = 1048576; // 1MB

  static final Logger logger = LogService.getLogger();

  static <H,T extends DataSerializableFixedID> void createServerPipeline(Channel ch,
                                                                         DSFIDSerializer serializer,
                                                                         ChannelGroup acceptedChannels,
                                                                         SslConfiguration sslConfiguration,
                                                                         ClientDataSerializer<H> clientDataSerializer,
                                                                         MessageReceiverFactory<H, T> messageReceiverFactory,
                                                                         TCPMessengerStatistics statistics,
                                                                         EventExecutorGroup blockableGroup) {
    ChannelPipeline channelPipeline = ch.pipeline();
    channelPipeline.addLast(new RecordReadBytesHandler(statistics));
    SSLUtils.addSSLifEnabled(channelPipeline, sslConfiguration, ch, false, null);
    addTraceIfEnabled(channelPipeline, "SERVER", BYTE_TRACING_PROPERTY);
    channelPipeline.addLast(new ConnectionTracker(acceptedChannels));
    channelPipeline.addLast(new ServerMagicHandler());
    // Prefixes every server write, starting with the handshake response, with its 4-byte length,
    // which the client's frame decoder strips.
    channelPipeline.addLast(new LengthFieldPrepender(Integer.BYTES));
    channelPipeline.addLast(new HandshakeRequestDecoder<>(clientDataSerializer));
    channelPipeline.addLast(new HandshakeResponseEncoder());
    // Added with its own executor group, so the receiver factory it calls runs off the channel's
    // I/O event loop and may block without stalling other connections on that loop.
    channelPipeline.addLast(blockableGroup, new ServerHandshakeHandler<>(messageReceiverFactory));
    // After the handshake, this handler adds the message handlers
    // and removes the handshake handlers (including itself)
    channelPipeline.addLast(new ServerPostHandshakeHandler<>((pipeline,
                                                              messageReceiver, clientVersion) -> {
      // Reads a 4-byte length at offset 0 and strips it, so a prefix of 10 followed by 10 bytes
      // yields one 10-byte frame for the decoder below.
      pipeline.addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, Integer.BYTES, 0, Integer.BYTES));
      pipeline.addLast(new ByteToDataSerializableFixedIdDecoder(serializer, clientVersion, statistics));
      addTraceIfEnabled(channelPipeline, "SERVER", PROTOCOL_TRACING_PROPERTY);
      pipeline.addLast(new ShutdownMessageHandler<>(messageReceiver));
      pipeline.addLast(new ServerHandler<>(messageReceiver, statistics));
      // HandshakeRequestDecoder is removed last, after the other handshake handlers, so any bytes
      // it still buffers are passed on toward the new frame decoder.
      pipeline.remove(ServerHandshakeHandler.class);
      pipeline.remove(ServerPostHandshakeHandler.class);
      pipeline.remove(HandshakeRequestDecoder.class);
    }));
  }

  /**
   * Unlike the server, the client installs its frame decoder from the start, because the server's
   * handshake response is itself length-prefixed. The handshake encoder and the response decoder
   * each remove themselves once used.
   */
  static <H> void createClientPipeline(Channel ch, DSFIDSerializer serializer,
                                       Version serverVersion,
                                       ClientDataSerializer<H> clientDataSerializer,
                                       ClientDataFactory<H> clientDataFactory,
                                       SslConfiguration sslConfiguration,
                                       SocketAddress remoteHostNameForEndPointIdentification,
                                       TCPMessengerStatistics statistics,
                                       BooleanSupplier isPoolMapClosedSupplier,
                                       ServerIdentifier serverIdentifier) {
    ChannelPipeline channelPipeline = ch.pipeline();
    channelPipeline.addLast(new RecordWriteBytesHandler(statistics));
    SSLUtils.addSSLifEnabled(channelPipeline, sslConfiguration, ch, true, remoteHostNameForEndPointIdentification);
    addTraceIfEnabled(channelPipeline, "CLIENT", BYTE_TRACING_PROPERTY);
    channelPipeline.addLast(new ClientMagicHandler());
    channelPipeline.addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, Integer.BYTES, 0, Integer.BYTES));
    channelPipeline.addLast(new LengthFieldPrepender(Integer.BYTES));
    channelPipeline.addLast(new HandshakeRequestEncoder<>(serverVersion, clientDataSerializer));
    channelPipeline.addLast(new HandshakeResponseDecoder());
    // Encodes only DataSerializableFixedID writes; a HandshakeRequest passes by it and is encoded
    // by HandshakeRequestEncoder nearer the head.
    channelPipeline.addLast(new DataSerializableFixedIdToByteEncoder(serializer, serverVersion, statistics));
    addTraceIfEnabled(channelPipeline, "CLIENT", PROTOCOL_TRACING_PROPERTY);
    channelPipeline.addLast(new ClientHandshakeHandler<>(clientDataFactory, ch, serverIdentifier));
    channelPipeline.addLast(new ClientHandler(isPoolMapClosedSupplier));
    channelPipeline.addLast(new ClientChannelStatisticsHandler(statistics));
  }

  private static void addTraceIfEnabled(ChannelPipeline channelPipeline, String label,
                                        String property) {
    // Boolean.getBoolean is true only when the system property is set to "true", ignoring case.
    // The logger goes at the current end of the pipeline, so where it logs depends on when this is
    // called.
    boolean enabled = Boolean.getBoolean(property);
    if (enabled) {
      channelPipeline.addLast(new LoggingHandler(label, LogLevel.INFO));
    }
  }
}
