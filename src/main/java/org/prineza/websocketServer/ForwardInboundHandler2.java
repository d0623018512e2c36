/*
 * Relays data from a WebSocket client connection to a single destination channel held in a field,
 * optionally counting each user's bytes through TrafficUtil. Reading from the client is requested
 * explicitly: once when the WebSocket handshake completes, then again after each chunk has been
 * written to the destination. Writes to the destination are only queued per chunk and are flushed
 * once per read batch. When either side fails or the client goes away, both channels are closed
 * after pending data is flushed.
 */
package org.prineza.websocketServer;

import io.grpc.netty.shaded.io.netty.bootstrap.Bootstrap;
import io.grpc.netty.shaded.io.netty.buffer.ByteBuf;
import io.grpc.netty.shaded.io.netty.channel.Channel;
import io.grpc.netty.shaded.io.netty.channel.ChannelFuture;
import io.grpc.netty.shaded.io.netty.channel.ChannelFutureListener;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandler;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandlerContext;
import io.grpc.netty.shaded.io.netty.channel.SimpleChannelInboundHandler;
import io.grpc.netty.shaded.io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.grpc.netty.shaded.io.netty.util.ReferenceCountUtil;

import java.io.IOException;

import org.prineza.classes.MyLog;
import org.prineza.classes.TrafficUtil;
import org.prineza.classes.Util;
import org.prineza.websocketServer.configs.WebsocketConfig;

/**
 * Marked sharable, so Netty lets one instance join several pipelines, and all of them then see the
 * same field values.
 */
@ChannelHandler.Sharable
public class ForwardInboundHandler2 extends SimpleChannelInboundHandler<byte[]> {
    private final Bootstrap mBootstrap;
    private final static MyLog logger = new MyLog(ForwardInboundHandler2.class);
    /**
     * Destination side that client chunks are written and flushed to; channelReadComplete checks
     * it for null before use.
     */
    private Channel outboundChannel;
    private final WebsocketConfig mWebsocketConfig;
    private final String host;

    private final String username;
    private final boolean recordTraffic;


    public ForwardInboundHandler2(WebsocketConfig websocketConfig, String host, String username, boolean recordTraffic) {
        this.mWebsocketConfig = websocketConfig;
        this.host = host;
        this.username = username;
        this.recordTraffic = recordTraffic;

        mBootstrap = new Bootstrap();
    }


    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, byte[] bytes) throws Exception {
        System.out.println("hellp");
    }

    /**
     * The limit is checked before this chunk's bytes are counted, so the chunk that crosses the
     * limit is still sent and only later chunks are refused. Counting uses readableBytes, so msg
     * must be a ByteBuf when recording is on.
     */
    private void sendToOutbound(final ChannelHandlerContext inContext, Object msg) {
        if (outboundChannel.isActive()) {
            if (recordTraffic) {
                if (TrafficUtil.getInstance().isLimitReached(username)) {
                    closeConnection(inContext, msg);
                    return;
                }
                TrafficUtil.getInstance().addTraffic(username, ((ByteBuf) msg).readableBytes());
            }

            // The write is only queued here; channelReadComplete flushes it. The listener reads
            // the next client chunk only after this one is written, so at most one chunk is
            // pending at a time.
            outboundChannel.write(msg).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    if (!channelFuture.isSuccess()) {
                        logger.getLogger().warn("Error when sending TCP data to dest TCP. {}", channelFuture.cause().getMessage());
                        inContext.close();
                        outboundChannel.close();
                    } else {
                        // was able to flush out data, start to read the next chunk
                        inContext.read();
                    }
                }

            });
        } else {
            // The chunk will never be written, so it is released here to avoid leaking the buffer,
            // and the client is closed once its pending writes flush.
            ReferenceCountUtil.safeRelease(msg);
            Util.closeOnFlush(inContext.channel());
        }
    }

    private void closeConnection(ChannelHandlerContext context, Object msg) {
        ReferenceCountUtil.safeRelease(msg);
        context.close();
    }

    /**
     * Flushes once per read batch rather than once per write.
     */
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        if (outboundChannel != null)
            if (outboundChannel.isActive())
                outboundChannel.flush();
    }


    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // The handshake event starts the first client read; other events go on to the next
        // handler.
        if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
            // If handshake is complete (websocket established), start reading from client connection
            ctx.read();
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    /**
     * The client is gone, so the destination is closed after its pending data flushes, and the
     * user's recorded traffic is flushed.
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        Util.closeOnFlush(outboundChannel);
        if(recordTraffic){
            TrafficUtil.getInstance().flush(username);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // IOExceptions, such as a peer resetting the connection, are logged at info level.
        // Anything else is logged as an error. Both channels are closed either way.
        if (cause instanceof IOException) {
            logger.getLogger().info(cause.getMessage());
        } else {
            logger.getLogger().error("Error in websocket messenger", cause);
        }

        Util.closeOnFlush(ctx.channel());
        Util.closeOnFlush(outboundChannel);
    }


}
