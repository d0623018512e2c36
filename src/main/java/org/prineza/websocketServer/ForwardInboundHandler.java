/*
 * Forwards what a client sends to the destination in WebsocketConfig, opening that connection
 * lazily on the first read and optionally wrapping it in TLS. The first message is copied, the
 * connect runs on the client's own event loop, and the copy is written once the connect succeeds;
 * later reads either wait on the stored connect future or are written straight away. The
 * destination pipeline gets an optional InboundTrafficPlanHandler and a ForwardOutboundHandler
 * that carries replies back to the client. Reading is driven by hand: the handshake-complete event
 * asks for the first client read, each completed write asks for the next, and channelReadComplete
 * flushes.
 */
package org.prineza.websocketServer;

import io.grpc.netty.shaded.io.netty.bootstrap.Bootstrap;
import io.grpc.netty.shaded.io.netty.buffer.ByteBuf;
import io.grpc.netty.shaded.io.netty.buffer.CompositeByteBuf;
import io.grpc.netty.shaded.io.netty.buffer.PooledByteBufAllocator;
import io.grpc.netty.shaded.io.netty.buffer.UnpooledHeapByteBuf;
import io.grpc.netty.shaded.io.netty.channel.Channel;
import io.grpc.netty.shaded.io.netty.channel.ChannelFuture;
import io.grpc.netty.shaded.io.netty.channel.ChannelFutureListener;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandler;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandlerContext;
import io.grpc.netty.shaded.io.netty.channel.ChannelInboundHandlerAdapter;
import io.grpc.netty.shaded.io.netty.channel.ChannelInitializer;
import io.grpc.netty.shaded.io.netty.channel.ChannelOption;
import io.grpc.netty.shaded.io.netty.channel.ChannelPipeline;
import io.grpc.netty.shaded.io.netty.channel.embedded.EmbeddedChannel;
import io.grpc.netty.shaded.io.netty.handler.codec.http.HttpRequest;
import io.grpc.netty.shaded.io.netty.handler.codec.http.HttpRequestEncoder;
import io.grpc.netty.shaded.io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContext;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;
import io.grpc.netty.shaded.io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.net.URI;

import org.prineza.classes.MyLog;
import org.prineza.classes.Util;
import org.prineza.database.Repository;
import org.prineza.websocketServer.configs.WebsocketConfig;

@ChannelHandler.Sharable
public class ForwardInboundHandler extends ChannelInboundHandlerAdapter {
    private static final MyLog logger = new MyLog(ForwardInboundHandler.class);

    private final WebsocketConfig mWebsocketConfig;
    private final String host;
    /**
     * Destination channel, null until the first read. Reads, connect callbacks and close handlers
     * all use it without locking; they run on one thread because the Bootstrap is given the
     * client's event loop.
     */
    private Channel outboundChannel;
    /**
     * Future of the single connect, used to queue reads that arrive while it is still pending.
     */
    private ChannelFuture connectFuture;
    private final String username;
    private final boolean recordTraffic;
    private final Bootstrap mBootstrap;
    private final Repository mRepository;

    public ForwardInboundHandler(WebsocketConfig websocketConfig, String host, String username, boolean recordTraffic, Repository repository) {
        mWebsocketConfig = websocketConfig;
        this.host = host;
        this.username = username;
        this.recordTraffic = recordTraffic;
        this.mRepository = repository;
        this.mBootstrap = new Bootstrap();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, Object msg) throws Exception {
        // A decoded HTTP request is turned back into bytes by HttpRequestEncoder in a throwaway
        // EmbeddedChannel, because the destination pipeline has no HTTP encoder; finish() flushes
        // it so every encoded part can be drained below.
        if (msg instanceof HttpRequest) {
            EmbeddedChannel embeddedChannel = new EmbeddedChannel(new HttpRequestEncoder());
            embeddedChannel.writeOutbound(msg);
            embeddedChannel.finish();
            // The head and a large body come out as separate buffers
            CompositeByteBuf encoded = ctx.alloc().compositeBuffer();
            for (Object part; (part = embeddedChannel.readOutbound()) != null; ) {
                // Passing true advances the writer index over each part, so the composite's
                // readable bytes are the whole encoded request.
                encoded.addComponent(true, (ByteBuf) part);
            }
            msg = encoded;
        }
        // Only the first read connects; outboundChannel is set right after connect() is called, so
        // reads arriving before the connect completes wait for it in the else branch.
        if (outboundChannel == null) {
            ByteBuf msgBuf = (ByteBuf) msg;
            // Copies the readable bytes into an unpooled heap buffer of the same capacity and
            // releases the original, so this handler holds the data until the connect listener
            // writes or releases it.
            final UnpooledHeapByteBuf msgCopy = new UnpooledHeapByteBuf(new PooledByteBufAllocator(false), msgBuf.capacity(), msgBuf.maxCapacity());
            msgCopy.writeBytes(msgBuf);
            ReferenceCountUtil.safeRelease(msgBuf);
            // Same event loop and channel class as the client connection.
            mBootstrap.group(ctx.channel().eventLoop())
                    .channel(ctx.channel().getClass())
                    .handler(new ChannelInitializer<Channel>() {
                        @Override
                        protected void initChannel(Channel socketChannel) throws Exception {
                            ChannelPipeline p = socketChannel.pipeline();
                            if (recordTraffic) {
                                // Added before the SSL handler, so it sits nearer the socket and
                                // counts the encrypted bytes read from the destination.
                                p.addLast("traffic_handler", new InboundTrafficPlanHandler(username, mRepository));
                            }
                            if (mWebsocketConfig.useSSL) {
                                final SslContext sslContext = SslContextBuilder.forClient().build();
                                // The Host header may carry a port: the peer name is the host alone
                                p.addLast("ssl", sslContext.newHandler(socketChannel.alloc(), URI.create("//" + host).getHost(), mWebsocketConfig.destPort));
                            }
                            p.addLast(new ForwardOutboundHandler(ctx.channel(), username, recordTraffic));
                        }
                    }).option(ChannelOption.AUTO_READ, false)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .option(ChannelOption.SO_KEEPALIVE, true);
            // Auto-read is off on the destination channel, so ForwardOutboundHandler requests each
            // read itself; connect() returns at once and the result arrives in the listener below.
            ChannelFuture future = mBootstrap.connect(mWebsocketConfig.destAddress, mWebsocketConfig.destPort);
            outboundChannel = future.channel();
            connectFuture = future;
            future.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    // Flushed here because the channelReadComplete of that first read ran before
                    // the destination was active, so its flush skipped this write.
                    if (channelFuture.isSuccess()) {
                        sendToOutbound(ctx, msgCopy);
                        if (outboundChannel.isActive()) {
                            outboundChannel.flush();
                        }
                    } else {
                        // The copy is released here because nothing else holds it; the client is
                        // closed after its pending writes flush.
                        ReferenceCountUtil.safeRelease(msgCopy);
                        logger.getLogger().warn("Error when connecting to Websocket dest server {}", channelFuture.cause().getMessage());
                        Util.closeOnFlush(ctx.channel());
                    }
                }
            });
        } else if (!connectFuture.isDone()) {
            // Sent once the connect completes, after the first message
            final Object pending = msg;
            // Runs on success or failure; on failure sendToOutbound finds the channel inactive,
            // releases the message and closes the client.
            connectFuture.addListener(f -> {
                sendToOutbound(ctx, pending);
                outboundChannel.flush();
            });
        } else {
            sendToOutbound(ctx, msg);
        }
    }

    /**
     * Writes without flushing. A failed write closes both channels; a successful one asks the
     * client for its next read, so client reads are paced by writes to the destination. An
     * inactive destination gets the message released and the client closed.
     */
    private void sendToOutbound(final ChannelHandlerContext inContext, Object msg) {
        if (outboundChannel.isActive()) {
            outboundChannel.write(msg).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    if (!channelFuture.isSuccess()) {
                        logger.getLogger().warn("Error when sending TCP data to dest TCP. {}", channelFuture.cause().getMessage());
                        inContext.close();
                        outboundChannel.close();
                    } else {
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
        // Flushes the writes gathered during one batch of client reads.
        if (outboundChannel != null && outboundChannel.isActive()) {
            outboundChannel.flush();
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // The first client read is requested only after the WebSocket handshake completes; other
        // events pass on unchanged.
        if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
            ctx.read();
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        Util.closeOnFlush(outboundChannel);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // I/O exceptions are logged at info, others with their stack trace at error; both sides
        // are closed either way.
        if (cause instanceof IOException) {
            logger.getLogger().info(cause.getMessage());
        } else {
            logger.getLogger().error("Error in websocket messenger", cause);
        }
        Util.closeOnFlush(ctx.channel());
        Util.closeOnFlush(outboundChannel);
    }
}
