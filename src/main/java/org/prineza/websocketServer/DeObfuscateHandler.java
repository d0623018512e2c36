package org.prineza.websocketServer;

import io.grpc.netty.shaded.io.netty.buffer.ByteBuf;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandlerContext;
import io.grpc.netty.shaded.io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Decodes the bytes read from an obfuscating wstunnel client, the reverse of ObfuscateHandler.
 */
public class DeObfuscateHandler extends ChannelInboundHandlerAdapter {

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Expects raw ByteBufs, so it has to sit before any decoder. XOR with the same KEY
        // restores the bytes, and the same buffer is passed on.
        ctx.fireChannelRead(ObfuscateHandler.xor((ByteBuf) msg));
    }
}
