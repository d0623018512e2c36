/*
 * Chooses a tunnel target from the first bytes a connection sends, then steps out of the pipeline.
 * The first buffer is decoded as UTF-8 and matched by prefix against each configured protocol
 * name. On a match an SshInboundHandler for that config's address and port is appended, the buffer
 * is passed on to it, and this handler removes itself by the name protocol_handler, which the
 * pipeline must register it under. With no match, or empty data, the buffer is released and the
 * connection closed.
 */
package org.prineza.websocketServer;

import io.grpc.netty.shaded.io.netty.buffer.ByteBuf;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandler;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandlerContext;
import io.grpc.netty.shaded.io.netty.channel.ChannelInboundHandlerAdapter;
import io.grpc.netty.shaded.io.netty.channel.ChannelPipeline;
import io.grpc.netty.shaded.io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.prineza.classes.MyLog;
import org.prineza.classes.Util;
import org.prineza.database.Repository;
import org.prineza.websocketServer.configs.WsTunnelConfig;

@ChannelHandler.Sharable
public class ProtocolHandler extends ChannelInboundHandlerAdapter {

    private static final MyLog logger = new MyLog(ProtocolHandler.class);
    private final List<WsTunnelConfig> mWsTunnelConfigs;
    private final String username;
    /**
     * Set once a target is chosen; any read reaching this handler after that is passed through
     * untouched.
     */
    private boolean protocolDetected = false;
    private boolean recordTraffic;
    private final Repository mRepository;

    public ProtocolHandler(List<WsTunnelConfig> config, String username, boolean recordTraffic, Repository repository) {
        this.mWsTunnelConfigs = config;
        this.username = username;
        this.recordTraffic = recordTraffic;
        this.mRepository = repository;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (!protocolDetected) {
            ByteBuf byteBuf = (ByteBuf) msg;
            final String msgString = byteBuf.toString(StandardCharsets.UTF_8);
            final WsTunnelConfig wsTunnelConfig = detectProtocol(msgString);
            if (wsTunnelConfig == null) {
                logger.getLogger().error("Can not find wstunnelConfig for incoming data {}", msgString);
                ReferenceCountUtil.safeRelease(byteBuf);
                ctx.close();
                return;
            }
            protocolDetected = true;
            final ChannelPipeline pipeline = ctx.pipeline();
            pipeline.addLast("ssh_inbound_handler", new SshInboundHandler(wsTunnelConfig.addressIp, wsTunnelConfig.port, username, recordTraffic, mRepository));
            ctx.fireChannelRead(byteBuf);
            // Removed only after the first buffer has been passed on, so later reads reach
            // SshInboundHandler directly.
            pipeline.remove("protocol_handler");
        } else {
            ctx.fireChannelRead(msg);
        }
    }

    private WsTunnelConfig detectProtocol(String msg) {
        if (Util.isEmpty(msg)) {
            return null;
        }
        // First match in list order wins: with names AB and ABC listed in that order, data
        // starting with ABC picks AB.
        for (WsTunnelConfig c : this.mWsTunnelConfigs) {
            if (msg.startsWith(c.protocolName)) {
                return c;
            }
        }
        return null;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        if (!(cause instanceof IOException)) {
            logger.getLogger().error("Error in protocol handler", cause);
        } else {
            logger.getLogger().debug(cause.getMessage());
        }
        // The exception goes on down the pipeline before the connection is closed.
        ctx.fireExceptionCaught(cause);
        ctx.close();
    }
}
