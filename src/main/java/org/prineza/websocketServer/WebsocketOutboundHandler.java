/*
 * Relays bytes read from the destination connection back to the WebSocket client, wrapping each
 * read buffer in a binary WebSocket frame. Reads are pulled one at a time: a read is requested on
 * activation and on TLS handshake completion, and each further one only after the frame was
 * written to the client channel. With traffic recording on, the user's limit is checked and
 * payload bytes are counted per frame. Closing or failing either side closes the other through
 * Util.closeOnFlush.
 */
package org.prineza.websocketServer;

import io.grpc.netty.shaded.io.netty.buffer.ByteBuf;
import io.grpc.netty.shaded.io.netty.channel.Channel;
import io.grpc.netty.shaded.io.netty.channel.ChannelFuture;
import io.grpc.netty.shaded.io.netty.channel.ChannelFutureListener;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandler;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandlerContext;
import io.grpc.netty.shaded.io.netty.channel.ChannelInboundHandlerAdapter;
import io.grpc.netty.shaded.io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslHandshakeCompletionEvent;
import io.grpc.netty.shaded.io.netty.util.ReferenceCountUtil;

import java.io.IOException;

import org.prineza.classes.MyLog;
import org.prineza.classes.TrafficUtil;
import org.prineza.classes.Util;

@ChannelHandler.Sharable
public class WebsocketOutboundHandler extends ChannelInboundHandlerAdapter {

    private static final MyLog logger = new MyLog(WebsocketOutboundHandler.class);
    private final Channel inboundChannel;
    private final String username;
    private final boolean recordTraffic;


    public WebsocketOutboundHandler(Channel sourceChannel, String username, boolean recordTraffic) {
        this.inboundChannel = sourceChannel;
        this.username = username;
        this.recordTraffic = recordTraffic;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        ctx.read();
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, Object msg) throws Exception {
        // The frame holds the same buffer as msg, so releasing either one frees the bytes read
        // from the destination.
        final BinaryWebSocketFrame frame = new BinaryWebSocketFrame((ByteBuf) msg);
        if (inboundChannel.isActive()) {
            if (recordTraffic) {
                if (TrafficUtil.getInstance().isLimitReached(username)) {
                    // Over the limit, the buffer is released and the destination connection
                    // closed; channelInactive then closes the client side too.
                    closeConnection(ctx, msg);
                    return;
                }
                // Counts payload bytes only; a 512-byte read adds 512.
                TrafficUtil.getInstance().addTraffic(username, frame.content().readableBytes());
            }
            inboundChannel.write(frame).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    if (!channelFuture.isSuccess()) {
                        logger.getLogger().warn("Error when sending packet to websocket dest. {}", channelFuture.cause().getMessage());
                        ctx.close();
                    } else {
                        // Reading waits for the written frame, so destination data is not read
                        // faster than it can be written to the client.
                        ctx.read();
                    }
                }
            });
        } else {
            // Nothing else takes the frame here, so it is released before the destination side is
            // closed.
            ReferenceCountUtil.safeRelease(frame);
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
    public void userEventTriggered(final ChannelHandlerContext ctx, Object evt) throws Exception {

        if (evt instanceof SslHandshakeCompletionEvent) {
            // With TLS, a read is also requested once the handshake completes, in addition to the
            // one issued in channelActive.
            ctx.read();
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // The destination has gone away, so the client side is closed as well.
        Util.closeOnFlush(inboundChannel);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {

        // I/O errors are logged by message only and other errors with their stack trace; both
        // channels close either way.
        if (cause instanceof IOException) {
            logger.getLogger().info(cause.getLocalizedMessage());
        } else {
            logger.getLogger().error("Error in websocket target handler", cause);
        }

        Util.closeOnFlush(ctx.channel());
        Util.closeOnFlush(inboundChannel);
    }
}
