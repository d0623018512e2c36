package org.prineza.classes;

import io.grpc.netty.shaded.io.netty.buffer.Unpooled;
import io.grpc.netty.shaded.io.netty.channel.Channel;
import io.grpc.netty.shaded.io.netty.channel.ChannelFutureListener;
import io.grpc.netty.shaded.io.netty.handler.codec.http.QueryStringDecoder;

import java.util.List;

public class Util {

    public static boolean isWindows() {
        // Lower-cased first, so any case of a name starting with "windows" matches.
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * The value of the "username" query parameter of the uri, or null.
     */
    public static String extractUsername(String uri) {
        List<String> values = new QueryStringDecoder(uri).parameters().get("username");
        // When the parameter repeats, only its first value is returned.
        return values == null ? null : values.get(0);
    }

    /**
     * Closes the channel once everything written to it is flushed; a null channel is ignored.
     */
    public static void closeOnFlush(Channel channel) {
        if (channel != null && channel.isActive()) {
            // The empty write completes only after earlier writes flush, and then CLOSE runs. An
            // inactive channel is left as it is.
            channel.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
