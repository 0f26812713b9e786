/*
 * Exercises the TCP messenger end to end on loopback: each test starts a Server on a port the OS
 * picks, with a receiver factory that records every handshake's client data and every delivered
 * message in blocking queues. A Client or a raw socket then drives it to check delivery order,
 * statistics, refusal, magic-byte checking, shutdown signalling and TLS, while a few tests run
 * single handlers in an EmbeddedChannel. The queues and one latch are how server threads report to
 * the test thread, so assertions poll them with timeouts. The message type is registered once
 * before all tests, and every event loop group is shut down after each test.
 */
package com.vmware.gemfire.tcpmessenger.internal;

import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.gemfire.tcpmessenger.internal.ssl.SslConfiguration;
import com.vmware.gemfire.tcpmessenger.internal.ssl.SslConfigurationBuilder;
import com.vmware.gemfire.tcpmessenger.internal.ssl.SslDisabledConfiguration;
import com.vmware.gemfire.tcpmessenger.internal.statistics.DefaultTCPMessengerStatisticsForTests;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.geode.internal.InternalDataSerializer;
import org.apache.geode.internal.serialization.DSFIDSerializer;
import org.apache.geode.internal.serialization.DataSerializableFixedID;
import org.apache.geode.internal.serialization.DeserializationContext;
import org.apache.geode.internal.serialization.KnownVersion;
import org.apache.geode.internal.serialization.SerializationContext;
import org.apache.geode.internal.serialization.VersionedDataInputStream;
import org.apache.geode.internal.serialization.VersionedDataOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * JUnit creates a new instance for each test, so every test gets fresh event loop groups,
 * statistics, queues and latch; only the static serializer is shared.
 */
class TcpMessengerTest {
  private static final int TEXT_MESSAGE_ID = 3001;
  /**
   * Shared by both sides and by all tests; TextMessage must be registered on it before any Server
   * or Client is built, which registerMessage does first.
   */
  private static DSFIDSerializer serializer;

  /**
   * Thread counts: one for accepting, two for server connections, one for client connections and
   * one blockable executor; all four are shut down after each test.
   */
  private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);
  private final EventLoopGroup workerGroup = new NioEventLoopGroup(2);
  private final EventLoopGroup clientGroup = new NioEventLoopGroup(1);
  private final EventExecutorGroup blockableGroup = new DefaultEventExecutorGroup(1);
  /**
   * Separate statistics for each side let the statistics test compare bytes the client sent with
   * bytes the server received.
   */
  private final DefaultTCPMessengerStatisticsForTests serverStats =
      new DefaultTCPMessengerStatisticsForTests();
  private final DefaultTCPMessengerStatisticsForTests clientStats =
      new DefaultTCPMessengerStatisticsForTests();
  /**
   * Filled from server threads: client data when a handshake reaches the factory, and each
   * delivered payload; tests read them with poll timeouts.
   */
  private final BlockingQueue<String> clientDataSeen = new LinkedBlockingQueue<>();
  private final BlockingQueue<DataSerializableFixedID> received = new LinkedBlockingQueue<>();
  /**
   * A count of one opens on the first unexpected close, so tests can assert that it happened or,
   * with a short wait, that it did not.
   */
  private final CountDownLatch closedUnexpectedly = new CountDownLatch(1);
  /**
   * Set by startServer or by a test, and closed after each test when non-null.
   */
  private Server<String, DataSerializableFixedID> server;

  /**
   * The payload a host would define: one string.
   */
  public static class TextMessage implements DataSerializableFixedID {
    private String text;

    public TextMessage() {}

    TextMessage(String text) {
      this.text = text;
    }

    @Override
    public int getDSFID() {
      // Must match the id passed to register in registerMessage.
      return TEXT_MESSAGE_ID;
    }

    @Override
    public void toData(DataOutput out, SerializationContext context) throws IOException {
      // The two-byte length prefix of writeUTF limits the encoded text to 65535 bytes; fromData
      // reads it back with the matching readUTF.
      out.writeUTF(text);
    }

    @Override
    public void fromData(DataInput in, DeserializationContext context) throws IOException {
      text = in.readUTF();
    }

    @Override
    public KnownVersion[] getSerializationVersions() {
      return null;
    }
  }

  /**
   * The same instance serves server and client, so the string the client writes is read back
   * unchanged.
   */
  private static final ClientDataSerializer<String> CLIENT_DATA_SERIALIZER =
      new ClientDataSerializer<>() {
        @Override
        public String fromData(VersionedDataInputStream in)
            throws IOException {
          return in.readUTF();
        }

        @Override
        public void toData(String o, VersionedDataOutputStream out) throws IOException {
          out.writeUTF(o);
        }
      };

  @BeforeAll
  static void registerMessage() {
    // Registration is global on this serializer, so it is done once for the class rather than
    // before each test.
    serializer = InternalDataSerializer.getDSFIDSerializer();
    serializer.register(TEXT_MESSAGE_ID, TextMessage.class);
  }

  @AfterEach
  void shutDown() {
    // Null when a test closed the server itself and cleared the field.
    if (server != null) {
      server.close();
    }
    // A zero quiet period and one-second timeout keep teardown short; the returned futures are not
    // awaited.
    clientGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS);
    workerGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS);
    bossGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS);
    blockableGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS);
  }

  private MessageReceiverFactory<String, DataSerializableFixedID> receiverFactory() {
    // Each accepted client gets its own receiver; the client data is recorded first, so
    // clientDataSeen shows every handshake that reached the factory.
    return clientData -> {
      clientDataSeen.add(clientData);
      return new MessageReceiver<>() {
        @Override
        public void messageReceived(DataSerializableFixedID message) {
          received.add(message);
        }

        @Override
        public void connectionClosedUnexpectedly() {
          closedUnexpectedly.countDown();
        }
      };
    };
  }

  private void startServer(MessageReceiverFactory<String, DataSerializableFixedID> factory,
      SslConfiguration ssl) throws BindException {
    // Port 0 lets the OS pick a free port, which getPort reports; the server accepts no
    // connections until startAcceptingConnections.
    server = new Server<>(new InetSocketAddress("127.0.0.1", 0), serializer, bossGroup,
        workerGroup, blockableGroup, NioServerSocketChannel.class, false, CLIENT_DATA_SERIALIZER,
        factory, ssl, serverStats);
    server.startAcceptingConnections();
  }

  private Client newClient(SslConfiguration ssl) {
    // Every server gets the same client data, client-1, which the receiver factory then sees.
    return new Client(serializer, NioSocketChannel.class, clientGroup, CLIENT_DATA_SERIALIZER,
        serverIdentifier -> "client-1", ssl, clientStats);
  }

  private ServerIdentifier serverIdentifier() {
    // A fresh identifier on each call; tests rely on one built from the same address and version
    // finding the same connection pool.
    return new BasicServerIdentifier(new InetSocketAddress("127.0.0.1", server.getPort()),
        KnownVersion.CURRENT);
  }

  private String nextText() throws InterruptedException {
    // Null after ten seconds without a message, so a missing payload fails the assertion instead
    // of hanging.
    DataSerializableFixedID message = received.poll(10, TimeUnit.SECONDS);
    return message == null ? null : ((TextMessage) message).text;
  }

  /**
   * Checks every 20 ms and fails once ten seconds have passed; nanoTime is unaffected by
   * wall-clock changes.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
    while (!condition.getAsBoolean()) {
      assertTrue(System.nanoTime() < deadline, "condition not met in time");
      Thread.sleep(20);
    }
  }

  @Test
  void candidatePortsStartAtTheRandomOffsetAndWrapAround() {
    // With range 100..104 and offset 3 the first port is 100 + 3 = 103, then 104, then it wraps to
    // 100, 101, 102, giving each port once.
    assertEquals(List.of(103, 104, 100, 101, 102),
        Server.candidatePorts(100, 104, n -> 3).collect(toList()));
    assertEquals(List.of(7), Server.candidatePorts(7, 7, n -> 0).collect(toList()));
    // An inverted range and a lower bound of 0 are both rejected.
    assertThrows(IllegalArgumentException.class, () -> Server.candidatePorts(10, 9, n -> 0));
    assertThrows(IllegalArgumentException.class, () -> Server.candidatePorts(0, 9, n -> 0));
  }

  @Test
  void serverAcceptsNoConnectionBeforeItIsToldToAndFailsOnATakenRange() throws Exception {
    // Built but never started, so it holds its port while accepting nothing; assigned to server so
    // teardown closes it.
    Server<String, DataSerializableFixedID> taken = new Server<>(new InetSocketAddress("127.0.0.1", 0),
        serializer, bossGroup, workerGroup, blockableGroup, NioServerSocketChannel.class, false,
        CLIENT_DATA_SERIALIZER, receiverFactory(), serverStats);
    server = taken;
    int port = taken.getPort();
    // With the range pinned to the taken port and the offset fixed at 0, the only candidate is in
    // use, so the constructor itself throws BindException.
    assertThrows(BindException.class, () -> new Server<>("127.0.0.1", port, port, n -> 0,
        serializer, bossGroup, workerGroup, blockableGroup, NioServerSocketChannel.class, true,
        CLIENT_DATA_SERIALIZER, receiverFactory(), serverStats));

    // The raw socket connects, yet after 300 ms numClients is still 0; only after
    // startAcceptingConnections does it reach 1.
    try (Socket socket = new Socket("127.0.0.1", port)) {
      Thread.sleep(300);
      assertEquals(0, taken.numClients());
      taken.startAcceptingConnections();
      await(() -> taken.numClients() == 1);
    }
  }

  @Test
  void payloadsReachTheReceiverMadeFromTheClientDataInOrder() throws Exception {
    startServer(receiverFactory(), new SslDisabledConfiguration());
    Client client = newClient(new SslDisabledConfiguration());

    for (String text : List.of("one", "two", "three")) {
      // Waiting on each send before the next fixes the order on the client side, so the receiver
      // must see one, two, three.
      client.send(new TextMessage(text), serverIdentifier()).get(10, TimeUnit.SECONDS);
    }

    assertEquals("client-1", clientDataSeen.poll(10, TimeUnit.SECONDS));
    assertEquals("one", nextText());
    assertEquals("two", nextText());
    assertEquals("three", nextText());
    // One client after three sends: they did not each open their own connection.
    assertEquals(1, server.numClients());
    assertTrue(client.hasConnectionPoolFor(serverIdentifier()));
    client.close();
  }

  @Test
  void statisticsCountBothSides() throws Exception {
    startServer(receiverFactory(), new SslDisabledConfiguration());
    Client client = newClient(new SslDisabledConfiguration());
    client.send(new TextMessage("one"), serverIdentifier()).get(10, TimeUnit.SECONDS);
    client.send(new TextMessage("two"), serverIdentifier()).get(10, TimeUnit.SECONDS);
    // Draining both payloads makes sure the server handled them before its counters are read.
    nextText();
    nextText();

    assertEquals(2, clientStats.getSentMessages());
    assertEquals(2, serverStats.getReceivedMessages());
    // Byte counts are polled rather than read once; the check below rules out both sides simply
    // staying at 0.
    await(() -> serverStats.getReceivedBytes() == clientStats.getSentBytes());
    assertTrue(clientStats.getSentBytes() > 0);
    // One channel registered and activated for both sends, with no acquisition left pending once
    // both futures completed.
    assertEquals(1, clientStats.getChannelRegistered());
    assertEquals(1, clientStats.getChannelActive());
    assertEquals(0, clientStats.getPendingConnectionAcquisation());

    client.close();
    // Deactivation and unregistration are counted asynchronously after close, so they are polled.
    await(() -> clientStats.getChannelDeactive() == 1);
    await(() -> clientStats.getChannelUnregistered() == 1);
  }

  @Test
  void aRefusedClientGetsTheFactorysMessage() throws Exception {
    // Rejects every client, building the message from its client data; here it becomes "not you,
    // client-1".
    startServer(clientData -> {
      throw new ClientRejectedException("not you, " + clientData);
    }, new SslDisabledConfiguration());
    Client client = newClient(new SslDisabledConfiguration());

    // The refusal surfaces as the send future failing, with a HandshakeFailedException carrying
    // the factory's message.
    ExecutionException e = assertThrows(ExecutionException.class,
        () -> client.send(new TextMessage("one"), serverIdentifier()).get(10, TimeUnit.SECONDS));
    assertInstanceOf(HandshakeFailedException.class, e.getCause());
    assertEquals("not you, client-1", e.getCause().getMessage());
    client.close();
  }

  @Test
  void aConnectionWithoutTheMagicBytesIsClosed() throws Exception {
    startServer(receiverFactory(), new SslDisabledConfiguration());
    try (Socket socket = new Socket("127.0.0.1", server.getPort())) {
      // The timeout makes a server that keeps the socket open fail the read instead of hanging.
      socket.setSoTimeout(10_000);
      socket.getOutputStream().write("HTTP/1.1".getBytes(StandardCharsets.US_ASCII));
      // -1 is end of stream: the server closed the connection after the wrong first bytes.
      assertEquals(-1, socket.getInputStream().read());
    }
    assertTrue(clientDataSeen.isEmpty());
  }

  @Test
  void rejectedMagicBytesAreReleased() {
    // EmbeddedChannel runs the handler on the test thread, so its effects are visible right after
    // writeInbound.
    EmbeddedChannel channel = new EmbeddedChannel(new ServerMagicHandler());
    ByteBuf wrongMagic = Unpooled.copiedBuffer("HTTP/1.1", StandardCharsets.US_ASCII);
    channel.writeInbound(wrongMagic);
    assertFalse(channel.isOpen());
    // A reference count of 0 shows the rejected buffer was released.
    assertEquals(0, wrongMagic.refCnt());
  }

  @Test
  void theConnectionTrackerPassesTheActiveEventOn() {
    ChannelGroup accepted = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    AtomicBoolean activeSeen = new AtomicBoolean();
    // EmbeddedChannel registers and activates the channel when constructed, so channelActive has
    // already passed through the tracker to the next handler before the assertions.
    EmbeddedChannel channel = new EmbeddedChannel(new ConnectionTracker(accepted),
        new ChannelInboundHandlerAdapter() {
          @Override
          public void channelActive(ChannelHandlerContext ctx) {
            activeSeen.set(true);
          }
        });
    assertTrue(accepted.contains(channel));
    assertTrue(activeSeen.get());
  }

  @Test
  void closingTheClientSendsShutdownSoTheCloseIsExpected() throws Exception {
    startServer(receiverFactory(), new SslDisabledConfiguration());
    Client client = newClient(new SslDisabledConfiguration());
    client.send(new TextMessage("one"), serverIdentifier()).get(10, TimeUnit.SECONDS);
    assertEquals("one", nextText());

    client.close();

    // The client count falls to 0, yet no unexpected close is reported within 500 ms and no extra
    // payload arrives.
    await(() -> server.numClients() == 0);
    assertFalse(closedUnexpectedly.await(500, TimeUnit.MILLISECONDS));
    assertTrue(received.isEmpty());
  }

  @Test
  void aConnectionDroppedWithoutShutdownIsUnexpected() throws Exception {
    startServer(receiverFactory(), new SslDisabledConfiguration());
    Client client = newClient(new SslDisabledConfiguration());
    client.send(new TextMessage("one"), serverIdentifier()).get(10, TimeUnit.SECONDS);
    assertEquals("one", nextText());

    // the client's event loop ends without a ShutdownMessage being sent
    clientGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS).await(10, TimeUnit.SECONDS);

    // The server sees the connection end without a shutdown and reports it through the receiver.
    assertTrue(closedUnexpectedly.await(10, TimeUnit.SECONDS));
  }

  @Test
  void closingTheServerMarksItsChannelsSoTheCloseIsExpected() throws Exception {
    startServer(receiverFactory(), new SslDisabledConfiguration());
    Client client = newClient(new SslDisabledConfiguration());
    client.send(new TextMessage("one"), serverIdentifier()).get(10, TimeUnit.SECONDS);
    assertEquals("one", nextText());

    server.close();

    // Checked without polling: when close returns, the clients are gone and the listening channel
    // is closed.
    assertEquals(0, server.numClients());
    assertFalse(server.isServerChannelOpen());
    assertFalse(closedUnexpectedly.await(500, TimeUnit.MILLISECONDS));
    // Cleared so teardown does not close the server a second time.
    server = null;
  }

  private static SslConfiguration tls() throws Exception {
    // One PKCS12 store from the test resources supplies both key and trust material, so each side
    // trusts the certificate the other presents.
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = TcpMessengerTest.class.getResourceAsStream("keystore.p12")) {
      keyStore.load(in, "password".toCharArray());
    }
    KeyManagerFactory keyManagers =
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, "password".toCharArray());
    TrustManagerFactory trustManagers =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagers.init(keyStore);
    // Client authentication is required and endpoint identification is on; the first manager of
    // each factory is used.
    return SslConfigurationBuilder.newSslConfigurationBuilder()
        .setEnabled(true)
        .setKeyManager(keyManagers.getKeyManagers()[0])
        .setTrustManager(trustManagers.getTrustManagers()[0])
        .setRequireAuth(true)
        .setDoEndPointIdentification(true)
        .createSslConfiguration();
  }

  @Test
  void tlsOnBothSidesCarriesTheMessages() throws Exception {
    startServer(receiverFactory(), tls());
    Client client = newClient(tls());

    client.send(new TextMessage("secret"), serverIdentifier()).get(10, TimeUnit.SECONDS);

    assertEquals("secret", nextText());
    client.close();
  }

  @Test
  void aTlsServerRefusesAClientWithoutTls() throws Exception {
    startServer(receiverFactory(), tls());
    Client client = newClient(new SslDisabledConfiguration());

    // A plain client to a TLS server fails its send, and the empty clientDataSeen shows no
    // handshake reached the receiver factory.
    assertThrows(ExecutionException.class,
        () -> client.send(new TextMessage("plain"), serverIdentifier()).get(10, TimeUnit.SECONDS));
    assertTrue(clientDataSeen.isEmpty());
    client.close();
  }
}
