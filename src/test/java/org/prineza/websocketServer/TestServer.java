/*
 * Starts the whole server on a background thread against echo destinations. Tests get a blocking
 * gRPC stub plus helpers that speak raw HTTP to the client port. The constructor returns only once
 * the API answers. close asks the server to stop through the API and waits for its thread.
 */
package org.prineza.websocketServer;

import com.google.gson.Gson;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.netty.shaded.io.netty.bootstrap.ServerBootstrap;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandlerContext;
import io.grpc.netty.shaded.io.netty.channel.ChannelInitializer;
import io.grpc.netty.shaded.io.netty.channel.SimpleChannelInboundHandler;
import io.grpc.netty.shaded.io.netty.channel.nio.NioEventLoopGroup;
import io.grpc.netty.shaded.io.netty.channel.socket.SocketChannel;
import io.grpc.netty.shaded.io.netty.channel.socket.nio.NioServerSocketChannel;
import io.grpc.netty.shaded.io.netty.handler.codec.http.HttpObjectAggregator;
import io.grpc.netty.shaded.io.netty.handler.codec.http.HttpServerCodec;
import io.grpc.netty.shaded.io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.grpc.netty.shaded.io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.prineza.ApiGrpc;
import org.prineza.ApiOuterClass;
import org.prineza.database.PrinezaDatabase;
import org.prineza.database.Repository;
import org.prineza.database.SqliteConnection;
import org.prineza.websocketServer.configs.PrinezaConfig;

/**
 * The program as WebsocketServerNetty.main runs it, from the sample config.json with free ports, a
 * database in a temporary folder, and echo servers as destinations.
 */
class TestServer implements AutoCloseable {
    final PrinezaConfig config;
    final Repository repository;
    final Thread thread;
    final ManagedChannel channel;
    final ApiGrpc.ApiBlockingStub api;

    TestServer(Path dir, boolean limitTraffic) throws Exception {
        // config.json is read from the working directory; it must hold at least two websocket
        // configs and one wstunnel config for the index lookups below.
        config = new Gson().fromJson(Files.readString(Path.of("config.json")), PrinezaConfig.class);
        config.port = freePort();
        config.apiPort = freePort();
        config.limitTraffic = limitTraffic;
        // The plain echo serves both websocket config 0 and the wstunnel target; config 1 goes to
        // the websocket echo.
        int echoPort = startEcho(new ServerSocket(0));
        config.websocketConfig.get(0).destPort = echoPort;
        config.websocketConfig.get(1).destPort = startWebsocketEcho();
        config.wstunnelConfigs.get(0).port = echoPort;
        repository = Repository.getInstance(new PrinezaDatabase(
                new SqliteConnection("test", "jdbc:sqlite:" + dir.resolve("test.db"))));
        thread = new Thread(() -> {
            try {
                // An exception from run ends the thread, and close then skips the Shutdown call
                // because the thread is no longer alive.
                WebsocketServerNetty.run(config, repository);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        channel = ManagedChannelBuilder.forAddress("127.0.0.1", config.apiPort).usePlaintext().build();
        // withWaitForReady makes calls wait for the API port instead of failing at once. The first
        // call therefore blocks until run has started the API, which happens after the client port
        // is bound.
        api = ApiGrpc.newBlockingStub(channel).withWaitForReady();
        api.getThreadCont(ApiOuterClass.ThreadCountRequest.getDefaultInstance());
    }

    /**
     * Sends the request head (lines without their CRLF) and reads the response head.
     */
    Socket request(StringBuilder response, String... lines) throws IOException {
        Socket socket = new Socket("127.0.0.1", config.port);
        socket.setSoTimeout(10000);
        OutputStream out = socket.getOutputStream();
        // Lines are joined with CRLF and closed by an empty line, which ends the request head.
        out.write((String.join("\r\n", lines) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        InputStream in = socket.getInputStream();
        int b;
        // Reads one byte at a time so nothing past the blank line is consumed. Each byte becomes
        // one char, and the 10 second timeout turns a silent server into a SocketTimeoutException.
        while (!response.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1) {
            response.append((char) b);
        }
        return socket;
    }

    /**
     * The status line of the response to the request head, after the server closed the connection.
     */
    String refusal(String... lines) throws IOException {
        StringBuilder response = new StringBuilder();
        try (Socket socket = request(response, lines)) {
            // Drains to end of stream, so this returns only after the server has closed the
            // connection.
            readFully(socket.getInputStream(), -1);
        }
        return response.toString().split("\r\n")[0];
    }

    /**
     * Reads count bytes, or to the end of the stream for -1.
     */
    static byte[] readFully(InputStream in, int count) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        // With count -1 the size never matches, so the loop ends only at end of stream; with 5 it
        // stops after 5 bytes.
        while (bytes.size() != count && (b = in.read()) != -1) {
            bytes.write(b);
        }
        return bytes.toByteArray();
    }

    static int freePort() throws IOException {
        // The socket is closed before returning, so the server can bind that port number later.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Makes the server socket send back what it reads.
     */
    static int startEcho(ServerSocket server) {
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    // accept throws once the server socket is closed, which ends the acceptor.
                    Socket socket = server.accept();
                    Thread echo = new Thread(() -> {
                        try (socket) {
                            // Copies until the client closes its output; the try then closes the
                            // socket.
                            socket.getInputStream().transferTo(socket.getOutputStream());
                        } catch (IOException ignored) {
                        }
                    });
                    echo.setDaemon(true);
                    echo.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    /**
     * A websocket server on path /ws that sends back every frame.
     */
    static int startWebsocketEcho() throws InterruptedException {
        // A single daemon thread, so the websocket echo never keeps the JVM running.
        NioEventLoopGroup group = new NioEventLoopGroup(1, runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
        return ((InetSocketAddress) new ServerBootstrap().group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        // Accepts the upgrade on paths starting with /ws, with no subprotocols or
                        // extensions and frames of up to 65536 bytes.
                        channel.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
                                new WebSocketServerProtocolHandler("/ws", null, false, 65536, false, true),
                                new SimpleChannelInboundHandler<WebSocketFrame>() {
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) {
                                        // SimpleChannelInboundHandler releases the frame after
                                        // this returns, so retain keeps it alive for the write,
                                        // which releases it once sent.
                                        ctx.writeAndFlush(frame.retain());
                                    }
                                });
                    }
                }).bind(0).sync().channel().localAddress()).getPort();
    }

    @Override
    public void close() throws Exception {
        // Shutdown is sent only while run is still running; after that the API server is already
        // gone.
        if (thread.isAlive()) {
            api.shutdown(ApiOuterClass.ShutdownRequest.getDefaultInstance());
        }
        // Waits up to 20 seconds for run to finish its teardown before the client channel is
        // dropped.
        thread.join(20000);
        channel.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
    }
}
