package com.vmware.gemfire.tcpmessenger.internal;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.apache.geode.internal.serialization.DataSerializableFixedID;
import org.apache.geode.logging.internal.log4j.api.LogService;
import org.apache.logging.log4j.Logger;

/**
 * Handler for shutdown messages. This class removes itself from the pipeline when it encounters
 * a shutdown message, and reports a channel closed without a server shutdown to the receiver.
 */
public class ShutdownMessageHandler<T extends DataSerializableFixedID> extends
        SimpleChannelInboundHandler<ShutdownMessage> {

    private static final Logger logger = LogService.getLogger();

    private final MessageReceiver<T> messageReceiver;

    public ShutdownMessageHandler(MessageReceiver<T> messageReceiver) {
        this.messageReceiver = messageReceiver;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ShutdownMessage msg) {
        // Once this handler is removed, its channelInactive no longer runs. So the close that
        // follows a shutdown message is not reported as unexpected.
        ctx.pipeline().remove(this);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // A close counts as unexpected when the channel has no SERVER_SHUTDOWN attribute, or has
        // it set to false.
        if (!ctx.channel().hasAttr(AbstractServer.SERVER_SHUTDOWN)
                || !ctx.channel().attr(AbstractServer.SERVER_SHUTDOWN).get()) {
            logger.warn("The channel was closed unexpectedly: "
                    + Shared.logHeading(Server.SUB_COMPONENT_DESCRIPTOR, ctx.channel()));
            messageReceiver.connectionClosedUnexpectedly();
        }
        // The event is passed on in both cases, so later handlers still see the close.
        ctx.fireChannelInactive();
    }

}
