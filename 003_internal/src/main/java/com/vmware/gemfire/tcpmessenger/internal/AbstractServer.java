/*
 * Holds the Netty resources that a server subclass shares: the boss and worker event loop groups,
 * a group for blocking work, the message receiver factory, the SSL configuration and a channel
 * group of accepted connections. The shorter constructor delegates to the full one with an
 * SSL-disabled configuration. Closing first tags every accepted channel with the SERVER_SHUTDOWN
 * attribute and then closes them all, blocking until each close has finished. numClients and
 * acceptedChannelsCount both report the channel group's size.
 */
package com.vmware.gemfire.tcpmessenger.internal;

import com.vmware.gemfire.tcpmessenger.internal.ssl.SslConfiguration;
import com.vmware.gemfire.tcpmessenger.internal.ssl.SslDisabledConfiguration;

import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.EventExecutorGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import org.apache.geode.internal.serialization.DataSerializableFixedID;
import org.apache.geode.logging.internal.log4j.api.LogService;
import org.apache.logging.log4j.Logger;

abstract class AbstractServer<H, T extends DataSerializableFixedID>
        implements AutoCloseable, ServerResources {
    protected static final Logger logger = LogService.getLogger();

    /**
     * The key name is prefixed with this class's name, which keeps it distinct in Netty's shared
     * attribute-key namespace.
     */
    static final AttributeKey<Boolean> SERVER_SHUTDOWN =
            AttributeKey.valueOf(AbstractServer.class.getName() + ".SERVER_SHUTDOWN");
    protected final MessageReceiverFactory<H, T> messageReceiverFactory;

    protected final EventLoopGroup bossGroup;
    protected final EventLoopGroup workerGroup;
    /**
     * DefaultChannelGroup drops a channel once it closes, so its size counts only accepted
     * channels that are still open.
     */
    protected final ChannelGroup acceptedChannels;
    protected final SslConfiguration sslConfiguration;
    protected final EventExecutorGroup blockableGroup;

    public AbstractServer(MessageReceiverFactory<H, T> messageReceiverFactory,
            EventLoopGroup bossGroup, EventLoopGroup workerGroup, EventExecutorGroup blockableGroup) {
        this(messageReceiverFactory, bossGroup, workerGroup, blockableGroup,
                new SslDisabledConfiguration());
    }

    public AbstractServer(MessageReceiverFactory<H, T> messageReceiverFactory,
            EventLoopGroup bossGroup, EventLoopGroup workerGroup, EventExecutorGroup blockableGroup,
            SslConfiguration sslConfiguration) {
        this.messageReceiverFactory = messageReceiverFactory;
        this.bossGroup = bossGroup;
        this.workerGroup = workerGroup;
        this.blockableGroup = blockableGroup;
        // The group spans channels from many event loops, so its group futures are notified on the
        // global executor rather than on any one channel's loop.
        this.acceptedChannels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
        this.sslConfiguration = sslConfiguration;
    }


    public int numClients() {
        return acceptedChannels.size();
    }


    /**
     * Marks all accepted {@link Channel}s as shut down by the server, then closes them and waits
     * for the close to finish.
     */
    @Override
    public void close() {
        // The attribute is set before any close starts, so it is already visible on each channel
        // while that channel closes.
        acceptedChannels.forEach(channel -> channel.attr(SERVER_SHUTDOWN).set(true));
        // Interrupts do not end this wait, so close returns only after every channel in the group
        // has closed.
        acceptedChannels.close().awaitUninterruptibly();
    }

    @Override
    public int acceptedChannelsCount() {
        return acceptedChannels.size();
    }

}
