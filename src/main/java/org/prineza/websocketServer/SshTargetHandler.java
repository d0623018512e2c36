/*
 * Relays every message read from a target channel onto a client-side inbound channel, one read at
 * a time. channelActive requests the first read, and each later read is requested only after the
 * previous write to the inbound channel succeeds, so the target is never read faster than the
 * inbound side takes data. Writes are only queued per message and are flushed once per read burst
 * in channelReadComplete. When either side goes away or an exception occurs, the other channel is
 * closed through Util.closeOnFlush.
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
public class SshTargetHandler extends ChannelInboundHandlerAdapter {

    private static final MyLog logger = new MyLog(SshTargetHandler.class);

    private final Channel inboundChannel;

    private String username;

    private boolean recordTraffic;

    public SshTargetHandler(Channel inboundChannel, String username, boolean recordTraffic) {
        this.inboundChannel = inboundChannel;
        this.username = username;
        this.recordTraffic = recordTraffic;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        // Starts the read chain; every later read comes from the write listener in channelRead.
        ctx.read();
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, Object msg) throws Exception {

        if (inboundChannel.isActive()) {
            inboundChannel.write(msg).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    if (!channelFuture.isSuccess()) {
                        logger.getLogger().warn("Error when sending ssh paket from ssh server to ssh client. {}", channelFuture.cause().getMessage());
                        // A failed write closes the target side, whose channelInactive then closes
                        // the inbound channel as well.
                        ctx.close();
                    } else {
                        ctx.read();
                    }
                }
            });
        } else {
            // The message is not passed on here, so it is released to keep its buffer from leaking
            // before the target side is closed.
            closeConnection(ctx, msg);
        }

    }


    private void closeConnection(ChannelHandlerContext context, Object msg) {
        ReferenceCountUtil.safeRelease(msg);
        Util.closeOnFlush(context.channel());
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        if (inboundChannel != null && inboundChannel.isActive()) {
            // The writes in channelRead are only queued; this single flush sends everything read
            // in the current burst.
            inboundChannel.flush();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        Util.closeOnFlush(inboundChannel);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        if (!(cause instanceof IOException)) {
            logger.getLogger().info("Error in ssh target handler", cause);
        } else {
            logger.getLogger().debug(cause.getMessage());
        }

        ctx.close();
        Util.closeOnFlush(inboundChannel);
    }
}
