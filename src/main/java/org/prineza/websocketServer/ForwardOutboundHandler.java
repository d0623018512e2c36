/*
 * Carries data read from the destination back to the client channel given to the constructor,
 * writing as it arrives and flushing at the end of each read batch. The destination channel has
 * auto-read off, so channelActive asks for the first read and each completed write to the client
 * asks for the next. A failed write closes the destination, and the destination ending or failing
 * closes the client after a flush.
 */
package org.prineza.websocketServer;

import io.grpc.netty.shaded.io.netty.channel.Channel;
import io.grpc.netty.shaded.io.netty.channel.ChannelFuture;
import io.grpc.netty.shaded.io.netty.channel.ChannelFutureListener;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandler;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandlerContext;
import io.grpc.netty.shaded.io.netty.channel.ChannelInboundHandlerAdapter;
import io.grpc.netty.shaded.io.netty.util.ReferenceCountUtil;

import java.io.IOException;

import org.prineza.classes.MyLog;
import org.prineza.classes.Util;

@ChannelHandler.Sharable
public class ForwardOutboundHandler extends ChannelInboundHandlerAdapter {
    private static final MyLog logger = new MyLog(ForwardOutboundHandler.class);
    private final Channel inboundChannel;
    private final String username;
    private final boolean recordTraffic;

    public ForwardOutboundHandler(Channel sourceChannel, String username, boolean recordTraffic) {
        this.inboundChannel = sourceChannel;
        this.username = username;
        this.recordTraffic = recordTraffic;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        // Without this request nothing would be read, since auto-read is off on the destination
        // channel.
        ctx.read();
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, Object msg) throws Exception {
        // If the client has gone, the message is released, since it will not be written, and the
        // destination closed after flushing.
        if (inboundChannel.isActive()) {
            inboundChannel.write(msg).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    if (!channelFuture.isSuccess()) {
                        logger.getLogger().warn("Error when sending packet to TCP dest. {}", channelFuture.cause().getMessage());
                        // A failed write closes the destination; channelInactive below then closes
                        // the client.
                        ctx.close();
                    } else {
                        ctx.read();
                    }
                }
            });
        } else {
            ReferenceCountUtil.safeRelease(msg);
            Util.closeOnFlush(ctx.channel());
        }
    }

    private void closeConnection(ChannelHandlerContext context, Object msg) {
        ReferenceCountUtil.safeRelease(msg);
        context.close();
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        if (inboundChannel != null && inboundChannel.isActive()) {
            inboundChannel.flush();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Destination gone: the client is closed once its pending writes flush.
        Util.closeOnFlush(inboundChannel);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        if (cause instanceof IOException) {
            logger.getLogger().info(cause.getLocalizedMessage());
        } else {
            logger.getLogger().error("Error in TCP Outbound handler", cause);
        }
        Util.closeOnFlush(ctx.channel());
        Util.closeOnFlush(inboundChannel);
    }
}
