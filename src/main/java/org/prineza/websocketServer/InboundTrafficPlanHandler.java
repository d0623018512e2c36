/*
 * Counts the bytes of each read against a user's traffic plan through the shared
 * TrafficPlanManager, and closes the channel once the user has no active plan. It is not marked
 * sharable, so each outbound pipeline builds its own instance. It sits ahead of the relaying
 * handler, so each buffer is counted before it is passed on.
 */
package org.prineza.websocketServer;

import io.grpc.netty.shaded.io.netty.buffer.ByteBuf;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandlerContext;
import io.grpc.netty.shaded.io.netty.channel.ChannelInboundHandlerAdapter;
import io.grpc.netty.shaded.io.netty.util.ReferenceCountUtil;

import java.io.IOException;

import org.prineza.classes.MyLog;
import org.prineza.classes.TrafficPlanManager;
import org.prineza.classes.UserTrafficPlan;
import org.prineza.database.Repository;

public class InboundTrafficPlanHandler extends ChannelInboundHandlerAdapter {
    private final String username;
    private final TrafficPlanManager mManager;
    private static final MyLog logger = new MyLog(InboundTrafficPlanHandler.class);

    public InboundTrafficPlanHandler(String username, Repository repository) {
        this.username = username;
        mManager = TrafficPlanManager.getInstance(repository);
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        // Registered in handlerAdded, so the client is marked active as soon as the outbound
        // pipeline is built, before it connects; handlerRemoved, which also runs when the connect
        // fails, marks it inactive.
        mManager.clientActivated(username);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteBuf buf = (ByteBuf) msg;
        // A null plan means no active plan: the buffer is released instead of forwarded and the
        // connection closed.
        UserTrafficPlan plan = mManager.getActiveUserPlanSync(username);
        if (plan == null) {
            ReferenceCountUtil.release(msg);
            ctx.close();
            return;
        }
        // Taken before forwarding, since handlers further on may consume or release the buffer; a
        // 1500-byte buffer adds 1500.
        long bytesRead = buf.readableBytes();
        mManager.addTraffic(username, bytesRead);
        ctx.fireChannelRead(msg);
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        mManager.clientInactivated(username);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        ctx.close();
        if (cause instanceof IOException) {
            logger.getLogger().info(cause.getMessage());
        } else {
            logger.getLogger().error("Exception in InboundTrafficHandler", cause);
        }
    }
}
