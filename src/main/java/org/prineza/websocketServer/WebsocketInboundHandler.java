/*
 * Bridges a WebSocket server connection to a destination server: the payload of each incoming
 * frame is forwarded as raw bytes over an outbound connection opened on the first frame, and
 * WebsocketOutboundHandler wraps the replies back into binary frames. Frames arriving before the
 * connect completes are chained on the connect future, and later frames are written directly. The
 * first inbound read follows the WebSocket handshake, and each next one follows a successful
 * outbound write. With traffic recording on, the user's limit is checked and bytes are counted per
 * frame, then flushed when the inbound channel closes.
 */
package org.prineza.websocketServer;

import io.grpc.netty.shaded.io.netty.bootstrap.Bootstrap;
import io.grpc.netty.shaded.io.netty.channel.Channel;
import io.grpc.netty.shaded.io.netty.channel.ChannelFuture;
import io.grpc.netty.shaded.io.netty.channel.ChannelFutureListener;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandler;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandlerContext;
import io.grpc.netty.shaded.io.netty.channel.ChannelInitializer;
import io.grpc.netty.shaded.io.netty.channel.ChannelOption;
import io.grpc.netty.shaded.io.netty.channel.ChannelPipeline;
import io.grpc.netty.shaded.io.netty.channel.SimpleChannelInboundHandler;
import io.grpc.netty.shaded.io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.grpc.netty.shaded.io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContext;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;
import io.grpc.netty.shaded.io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.net.URI;

import org.prineza.classes.MyLog;
import org.prineza.classes.TrafficUtil;
import org.prineza.classes.Util;
import org.prineza.websocketServer.configs.WebsocketConfig;

@ChannelHandler.Sharable
public class WebsocketInboundHandler extends SimpleChannelInboundHandler<WebSocketFrame> {

    private static final MyLog logger = new MyLog(WebsocketInboundHandler.class);
    private final WebsocketConfig mWebsocketConfig;
    private final String host;
    /**
     * Null until the first frame arrives, then set to the connecting channel before the connect
     * finishes, so it may not be active yet.
     */
    private Channel outboundChannel;
    /**
     * Future of the single outbound connect; whether it is done decides if a frame is queued
     * behind the connect or written at once.
     */
    private ChannelFuture connectFuture;
    private final String username;
    private final boolean recordTraffic;
    private Bootstrap mBootstrap;


    public WebsocketInboundHandler(WebsocketConfig websocketConfig, String host, String username, boolean recordTraffic) {
        mWebsocketConfig = websocketConfig;
        this.host = host;
        this.username = username;
        this.recordTraffic = recordTraffic;
        // Configured and used once, on the first frame, to open the outbound connection.
        mBootstrap = new Bootstrap();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);

    }


    @Override
    protected void channelRead0(final ChannelHandlerContext ctx, WebSocketFrame msg) throws Exception {
        // The first frame opens the outbound connection; every later frame takes one of the other
        // branches.
        if (outboundChannel == null) {

            // Kept alive until the outbound connection is established
            final WebSocketFrame msgCopy = msg.retain();

            // Reusing the inbound event loop keeps both channels on one thread, so the listeners
            // and the fields they touch are not accessed concurrently. AUTO_READ is off, so the
            // outbound side reads only when WebsocketOutboundHandler requests it.
            mBootstrap.group(ctx.channel().eventLoop())
                    .channel(ctx.channel().getClass())
                    .handler(new ChannelInitializer<Channel>() {
                        @Override
                        protected void initChannel(Channel socketChannel) throws Exception {
                            final ChannelPipeline pipeline = socketChannel.pipeline();
                            // For a host of example.com:8443,
                            // URI.create("//example.com:8443").getHost() gives example.com, which
                            // the TLS handler takes as the peer name together with destPort.
                            if (mWebsocketConfig.useSSL) {
                                final SslContext sslContext = SslContextBuilder.forClient().build();
                                // The Host header may carry a port: the peer name is the host alone
                                pipeline.addLast("ssl", sslContext.newHandler(socketChannel.alloc(), URI.create("//" + host).getHost(), mWebsocketConfig.destPort));
                            }
                            // Added after the TLS handler, so the relay handler sees decrypted
                            // bytes.
                            pipeline.addLast(new WebsocketOutboundHandler(ctx.channel(), username, recordTraffic));
                        }
                    })
                    .option(ChannelOption.AUTO_READ, false)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .option(ChannelOption.SO_KEEPALIVE, true);

            ChannelFuture future = mBootstrap.connect(mWebsocketConfig.destAddress, mWebsocketConfig.destPort);
            // Assigned before the connect completes so later frames take the else branch instead
            // of opening a second connection.
            outboundChannel = future.channel();
            connectFuture = future;
            future.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {

                    // The held frame is flushed right here, because the channelReadComplete for
                    // its read may have run while the connect was still pending and skipped the
                    // flush.
                    if (channelFuture.isSuccess())

                    {
                        sendToOutbound(ctx, msgCopy);
                        if (outboundChannel.isActive()) {
                            outboundChannel.flush();
                        }
                    } else {
                        // The retained copy is released and the inbound channel closed, which ends
                        // the session when the destination cannot be reached.
                        ReferenceCountUtil.safeRelease(msgCopy);
                        logger.getLogger().warn("Error when connecting to Websocket dest server {}", channelFuture.cause().getMessage());
                        Util.closeOnFlush(ctx.channel());
                    }

                }
            });

        } else if (!connectFuture.isDone()) {
            // A frame read together with the first one waits for the connect and goes out after it
            final WebSocketFrame frame = msg.retain();
            // Listeners run in the order they were added, so frames chained here go out after the
            // first frame and keep their order.
            connectFuture.addListener(f -> {
                sendToOutbound(ctx, frame);
                outboundChannel.flush();
            });
        } else {
            // The retain balances SimpleChannelInboundHandler releasing msg after channelRead0
            // returns; the write then owns the content buffer.
            sendToOutbound(ctx, msg.retain());
        }
    }

    /**
     * Only the frame's content buffer is written, so the WebSocket framing is dropped and the
     * destination receives raw bytes.
     */
    private void sendToOutbound(final ChannelHandlerContext inContext, WebSocketFrame msg) {
        if (outboundChannel.isActive()) {
            if (recordTraffic) {
                // Over the limit, the frame is released and the inbound channel closed before any
                // of its bytes are counted.
                if (TrafficUtil.getInstance().isLimitReached(username)) {
                    closeConnection(inContext, msg);
                    return;
                }
                // Counts payload bytes only: a frame carrying 1024 bytes adds 1024, whatever the
                // framing overhead.
                TrafficUtil.getInstance().addTraffic(username, msg.content().readableBytes());
            }
            outboundChannel.write(msg.content()).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    if (!channelFuture.isSuccess()) {
                        logger.getLogger().warn("Error when sending websocket data to dest websocket. {}", channelFuture.cause().getMessage());
                        inContext.close();
                        outboundChannel.close();
                    } else {
                        // The next inbound read is requested only after this write succeeds, so at
                        // most one frame is in flight toward the destination.
                        inContext.read();
                    }
                }
            });
        } else {
            ReferenceCountUtil.safeRelease(msg);
            Util.closeOnFlush(inContext.channel());
        }
    }

    private void closeConnection(ChannelHandlerContext context, Object msg) {
        ReferenceCountUtil.safeRelease(msg);
        context.close();
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {

        // Skipped while the connect is pending; frames held for the connect are flushed by their
        // own listeners.
        if (outboundChannel != null && outboundChannel.isActive()) {
            outboundChannel.flush();
        }
    }

    @Override
    public void userEventTriggered(final ChannelHandlerContext ctx, Object evt) throws Exception {

        if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
            // Requests the first frame once the handshake completes; after that, reads are driven
            // by successful outbound writes.
            ctx.read();
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Closes the outbound side and records the user's traffic total when the client goes away.
        Util.closeOnFlush(outboundChannel);
        if (recordTraffic) {
            TrafficUtil.getInstance().flush(username);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {

        // I/O errors are logged by message only and other errors with their stack trace; both
        // channels are closed either way.
        if (cause instanceof IOException) {
            logger.getLogger().info(cause.getMessage());
        } else {
            logger.getLogger().error("Error in websocket messenger", cause);
        }

        Util.closeOnFlush(ctx.channel());
        Util.closeOnFlush(outboundChannel);
    }
}
