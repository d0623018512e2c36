/*
 * Relays client bytes to a fixed host and port, opening that connection on the first read. The
 * first buffer is copied, the connect runs on the client's event loop with the client's channel
 * class, and the copy is written once connected. The destination pipeline gets an optional
 * InboundTrafficPlanHandler and an SshTargetHandler tied to the client channel. Later reads are
 * written directly, each completed write asks the client for its next read, and
 * channelReadComplete flushes; the client closing or failing closes the destination after a flush.
 */
package org.prineza.websocketServer;

import io.grpc.netty.shaded.io.netty.bootstrap.Bootstrap;
import io.grpc.netty.shaded.io.netty.buffer.ByteBuf;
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
import io.grpc.netty.shaded.io.netty.util.ReferenceCountUtil;

import java.io.IOException;

import org.prineza.classes.MyLog;
import org.prineza.classes.Util;
import org.prineza.database.Repository;

@ChannelHandler.Sharable
public class SshInboundHandler extends ChannelInboundHandlerAdapter {
    private static final MyLog logger = new MyLog(SshInboundHandler.class);
    private final String sshHost;
    private final int sshPort;
    private final Bootstrap mBootstrap;
    /**
     * Null until the first read, then set as soon as connect() is called, so only one connect is
     * made.
     */
    private Channel outboundChannel;
    private final String username;
    private boolean recordTraffic;
    private final Repository mRepository;

    public SshInboundHandler(String sshHost, int sshPort, String username, boolean recordTraffic, Repository repository) {
        this.sshHost = sshHost;
        this.sshPort = sshPort;
        this.username = username;
        this.recordTraffic = recordTraffic;
        this.mRepository = repository;
        mBootstrap = new Bootstrap();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        // Asks for the first client read once the channel is active; later reads are requested
        // after each completed write.
        ctx.read();
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, Object msg) throws Exception {
        if (outboundChannel == null) {
            ByteBuf byteBuf = (ByteBuf) msg;
            // The copy holds the first message's bytes after the original is released, until the
            // connect listener writes or releases it.
            final UnpooledHeapByteBuf msgCopy = new UnpooledHeapByteBuf(new PooledByteBufAllocator(false), byteBuf.capacity(), byteBuf.maxCapacity());
            msgCopy.writeBytes(byteBuf);
            ReferenceCountUtil.safeRelease(byteBuf);
            mBootstrap.group(ctx.channel().eventLoop())
                    .channel(ctx.channel().getClass())
                    .handler(new ChannelInitializer<Channel>() {
                        @Override
                        protected void initChannel(Channel channel) throws Exception {
                            if (recordTraffic) {
                                // Added with the client's executor, so its callbacks, including
                                // the plan bookkeeping in handlerAdded and handlerRemoved, run
                                // there.
                                channel.pipeline().addLast(ctx.executor(), "traffic_handler", new InboundTrafficPlanHandler(username, mRepository));
                            }
                            // Carries destination replies back to the client channel captured
                            // here.
                            channel.pipeline().addLast(new SshTargetHandler(ctx.channel(), username, recordTraffic));
                        }
                    }).option(ChannelOption.TCP_NODELAY, true)
                    .option(ChannelOption.SO_KEEPALIVE, true)
                    .option(ChannelOption.AUTO_READ, false);
            // Auto-read is off on the destination channel, so its reads are left to its own
            // handlers.
            ChannelFuture f = mBootstrap.connect(sshHost, sshPort);
            outboundChannel = f.channel();
            f.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    if (channelFuture.isSuccess()) {
                        // Flushed here because the flush in channelReadComplete ran before the
                        // destination was active.
                        sendToOutbound(ctx, msgCopy);
                        if (outboundChannel.isActive()) {
                            outboundChannel.flush();
                        }
                    } else {
                        // Connect failed: the copy is released and the client closed, and
                        // channelInactive then closes the destination.
                        ReferenceCountUtil.safeRelease(msgCopy);
                        ctx.close();
                    }
                }
            });
        } else {
            sendToOutbound(ctx, msg);
        }
    }

    /**
     * Writes without flushing; a failed write closes the client, after which channelInactive
     * closes the destination. A successful write requests the next client read.
     */
    private void sendToOutbound(final ChannelHandlerContext inContext, Object msg) {
        if (outboundChannel.isActive()) {
            outboundChannel.write(msg).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    if (!channelFuture.isSuccess()) {
                        logger.getLogger().warn("Error when sending ssh packet to ssh server. {}", channelFuture.cause().getMessage());
                        inContext.close();
                    } else {
                        inContext.read();
                    }
                }
            });
        } else {
            // Destination not active: the message is released, since it will not be written, and
            // the client closed.
            closeConnection(inContext, msg);
        }
    }

    private void closeConnection(ChannelHandlerContext context, Object msg) {
        ReferenceCountUtil.safeRelease(msg);
        context.close();
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        if (outboundChannel != null && outboundChannel.isActive()) {
            outboundChannel.flush();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        logger.getLogger().info("{} disconnected.", username);
        // Runs whenever the client closes, including each close made in this handler.
        Util.closeOnFlush(outboundChannel);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        if (cause instanceof IOException) {
            logger.getLogger().info(cause.getMessage());
        } else {
            logger.getLogger().error("Error in ssh inbound handler", cause);
        }
        // The destination is closed after a flush, then the client.
        Util.closeOnFlush(outboundChannel);
        ctx.close();
    }
}
