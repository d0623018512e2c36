package org.prineza.websocketServer;

import io.grpc.netty.shaded.io.netty.buffer.ByteBuf;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandlerContext;
import io.grpc.netty.shaded.io.netty.channel.ChannelOutboundHandlerAdapter;
import io.grpc.netty.shaded.io.netty.channel.ChannelPromise;

/**
 * Encodes the bytes written to an obfuscating wstunnel client: each byte is XOR-ed with KEY.
 * DeObfuscateHandler decodes the bytes read from the client the same way.
 */
public class ObfuscateHandler extends ChannelOutboundHandlerAdapter {

    /**
     * Both handlers use KEY, and clients must use the same value.
     */
    public static final byte KEY = (byte) 0x5A;

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Messages must be ByteBufs by this point. The buffer is changed in place rather than
        // copied.
        ctx.write(xor((ByteBuf) msg), promise);
    }

    /**
     * XORs the readable bytes with KEY in place.
     */
    static ByteBuf xor(ByteBuf buf) {
        // Only bytes from readerIndex to writerIndex change. Bytes already read are left as they
        // are.
        for (int i = buf.readerIndex(); i < buf.writerIndex(); i++) {
            buf.setByte(i, buf.getByte(i) ^ KEY);
        }
        return buf;
    }
}
