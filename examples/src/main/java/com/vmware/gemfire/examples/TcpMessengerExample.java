/*
 * Runs a server and two clients in one process over loopback. The receiver factory accepts a
 * client named example-client and prints its three greetings, but refuses one named intruder,
 * whose send then fails carrying the refusal message. A latch of three lets main wait until the
 * server has printed the greetings before going on. Each side counts traffic in its own statistics
 * object, printed once the clients, the server and the server's groups are closed.
 */
package com.vmware.gemfire.examples;

import com.vmware.gemfire.tcpmessenger.internal.BasicServerIdentifier;
import com.vmware.gemfire.tcpmessenger.internal.Client;
import com.vmware.gemfire.tcpmessenger.internal.ClientDataSerializer;
import com.vmware.gemfire.tcpmessenger.internal.ClientRejectedException;
import com.vmware.gemfire.tcpmessenger.internal.MessageReceiver;
import com.vmware.gemfire.tcpmessenger.internal.MessageReceiverFactory;
import com.vmware.gemfire.tcpmessenger.internal.Server;
import com.vmware.gemfire.tcpmessenger.internal.ServerIdentifier;
import com.vmware.gemfire.tcpmessenger.internal.statistics.DefaultTCPMessengerStatisticsForTests;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.geode.internal.InternalDataSerializer;
import org.apache.geode.internal.serialization.DSFIDSerializer;
import org.apache.geode.internal.serialization.DataSerializableFixedID;
import org.apache.geode.internal.serialization.DeserializationContext;
import org.apache.geode.internal.serialization.KnownVersion;
import org.apache.geode.internal.serialization.SerializationContext;
import org.apache.geode.internal.serialization.VersionedDataInputStream;
import org.apache.geode.internal.serialization.VersionedDataOutputStream;

/**
 * Plays the server's part for the TCP messenger: a server on loopback, a client sending a few
 * messages, a refused client, and the statistics of both sides.
 */
public class TcpMessengerExample {
  /**
   * Must differ from any other id registered on the same serializer; main registers it before
   * building the server or a client.
   */
  private static final int GREETING_ID = 3000;

  /**
   * The message type of this example, registered with Geode's serializer under its own id.
   */
  public static class Greeting implements DataSerializableFixedID {
    private String text;

    public Greeting() {}

    Greeting(String text) {
      this.text = text;
    }

    @Override
    public int getDSFID() {
      return GREETING_ID;
    }

    @Override
    public void toData(DataOutput out, SerializationContext context) throws IOException {
      // The two-byte length prefix of writeUTF limits the encoded text to 65535 bytes.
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
   * Each client introduces itself with its name.
   */
  private static final ClientDataSerializer<String> NAME_SERIALIZER =
      new ClientDataSerializer<>() {
        // One instance serves both sides, so the name a client writes is read back unchanged by
        // the server.
        @Override
        public String fromData(VersionedDataInputStream in) throws IOException {
          return in.readUTF();
        }

        @Override
        public void toData(String name, VersionedDataOutputStream out) throws IOException {
          out.writeUTF(name);
        }
      };

  public static void main(String[] args) throws Exception {
    DSFIDSerializer serializer = InternalDataSerializer.getDSFIDSerializer();
    serializer.register(GREETING_ID, Greeting.class);

    // One count per greeting from example-client; the intruder is refused before any receiver
    // exists for it.
    CountDownLatch allReceived = new CountDownLatch(3);
    MessageReceiverFactory<String, Greeting> receiverFactory = clientName -> {
      // Throwing refuses the client; this message is what the intruder's failed send reports.
      if (clientName.equals("intruder")) {
        throw new ClientRejectedException("client '" + clientName + "' is not welcome here");
      }
      System.out.println("server: accepted client '" + clientName + "'");
      return new MessageReceiver<>() {
        @Override
        public void messageReceived(Greeting message) {
          System.out.println("server: received '" + message.text + "' from " + clientName);
          // Runs on a server thread; the countdown lets main's await return once all three
          // greetings arrived.
          allReceived.countDown();
        }

        @Override
        public void connectionClosedUnexpectedly() {
          System.out.println("server: " + clientName + " dropped without a shutdown message");
        }
      };
    };

    EventLoopGroup bossGroup = new NioEventLoopGroup(1);
    // Boss accepts, worker serves accepted connections, blockable is a separate executor; all
    // three are shut down in finally even if a step throws.
    EventLoopGroup workerGroup = new NioEventLoopGroup(1);
    EventExecutorGroup blockableGroup = new DefaultEventExecutorGroup(1);
    DefaultTCPMessengerStatisticsForTests serverStats = new DefaultTCPMessengerStatisticsForTests();
    DefaultTCPMessengerStatisticsForTests clientStats = new DefaultTCPMessengerStatisticsForTests();
    try {
      // Port 0 picks a free port; getPort gives the chosen one for the identifier, and nothing is
      // accepted before startAcceptingConnections.
      Server<String, Greeting> server = new Server<>(new InetSocketAddress("127.0.0.1", 0),
          serializer, bossGroup, workerGroup, blockableGroup, NioServerSocketChannel.class, false,
          NAME_SERIALIZER, receiverFactory, serverStats);
      server.startAcceptingConnections();
      System.out.println("server: listening on 127.0.0.1:" + server.getPort());
      ServerIdentifier serverIdentifier = new BasicServerIdentifier(
          new InetSocketAddress("127.0.0.1", server.getPort()), KnownVersion.CURRENT);

      // The name example-client is returned for every server; each send's future is awaited so the
      // greetings go out in order.
      Client client = new Client(serializer, NioSocketChannel.class, new NioEventLoopGroup(1),
          NAME_SERIALIZER, identifier -> "example-client", clientStats);
      for (String text : new String[] {"hello", "how are you?", "goodbye"}) {
        client.send(new Greeting(text), serverIdentifier).get(10, TimeUnit.SECONDS);
        System.out.println("client: sent '" + text + "'");
      }
      // The boolean result is not checked, so after ten seconds main goes on even if fewer than
      // three greetings arrived.
      allReceived.await(10, TimeUnit.SECONDS);

      Client intruder = new Client(serializer, NioSocketChannel.class, new NioEventLoopGroup(1),
          NAME_SERIALIZER, identifier -> "intruder", new DefaultTCPMessengerStatisticsForTests());
      try {
        // The refusal fails this future with an ExecutionException whose cause holds the server's
        // message; printing the cause shows it.
        intruder.send(new Greeting("let me in"), serverIdentifier).get(10, TimeUnit.SECONDS);
      } catch (ExecutionException e) {
        System.out.println("intruder: " + e.getCause());
      }
      intruder.close();

      // The clients are closed while the server is still running, then the server itself.
      client.close();
      server.close();
      System.out.println("client and server closed");
    } finally {
      // Each shutdown uses a zero quiet period and is awaited for up to ten seconds, so main does
      // not go on while these groups are still stopping.
      bossGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS).await(10, TimeUnit.SECONDS);
      workerGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS).await(10, TimeUnit.SECONDS);
      blockableGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS).await(10, TimeUnit.SECONDS);
    }

    // Read after everything is closed, so the counts include the close; the intruder's traffic
    // went to its own statistics object and is not shown.
    System.out.println("client statistics: sent " + clientStats.getSentMessages() + " messages, "
        + clientStats.getSentBytes() + " bytes; channels registered "
        + clientStats.getChannelRegistered() + ", active " + clientStats.getChannelActive()
        + ", deactivated " + clientStats.getChannelDeactive() + ", unregistered "
        + clientStats.getChannelUnregistered());
    System.out.println("server statistics: received " + serverStats.getReceivedMessages()
        + " messages, " + serverStats.getReceivedBytes() + " bytes");
  }
}
