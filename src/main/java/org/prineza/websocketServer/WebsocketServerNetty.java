/*
 * Wires the program together and tears it down in a fixed order. run starts the traffic manager,
 * the client listener and the gRPC API. It then waits for the listener to close, stops the API,
 * flushes traffic and closes the database last.
 */
package org.prineza.websocketServer;

import com.google.gson.Gson;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.netty.shaded.io.netty.bootstrap.ServerBootstrap;
import io.grpc.netty.shaded.io.netty.channel.Channel;
import io.grpc.netty.shaded.io.netty.channel.ChannelInitializer;
import io.grpc.netty.shaded.io.netty.channel.ChannelOption;
import io.grpc.netty.shaded.io.netty.channel.EventLoopGroup;
import io.grpc.netty.shaded.io.netty.channel.nio.NioEventLoopGroup;
import io.grpc.netty.shaded.io.netty.channel.socket.SocketChannel;
import io.grpc.netty.shaded.io.netty.channel.socket.nio.NioServerSocketChannel;
import io.grpc.netty.shaded.io.netty.handler.codec.http.HttpObjectAggregator;
import io.grpc.netty.shaded.io.netty.handler.codec.http.HttpServerCodec;
import io.grpc.netty.shaded.io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketServerCompressionHandler;

import java.nio.file.Files;
import java.nio.file.Path;

import org.prineza.api.ApiService;
import org.prineza.classes.MyLog;
import org.prineza.classes.TrafficPlanManager;
import org.prineza.database.Repository;
import org.prineza.websocketServer.configs.PrinezaConfig;

/**
 * Accepts the clients on the config's port and hands each request to one shared
 * ClientTransportManager. AUTO_READ is off: every handler asks for its own reads.
 */
public class WebsocketServerNetty {

    private static final MyLog logger = new MyLog(WebsocketServerNetty.class);
    private final PrinezaConfig mConfig;
    private final Repository mRepository;
    /**
     * One thread accepts connections; the worker group, with Netty's default thread count, serves
     * every accepted channel.
     */
    private final EventLoopGroup mBossGroup = new NioEventLoopGroup(1);
    private final EventLoopGroup mWorkerGroup = new NioEventLoopGroup();
    private Channel mChannel;

    public WebsocketServerNetty(PrinezaConfig config, Repository repository) {
        mConfig = config;
        mRepository = repository;
    }

    /**
     * Starts the program with the JSON config file named by the first argument.
     */
    public static void main(String[] args) throws Exception {
        // The config path in args[0] is required; with no argument this throws before anything
        // starts.
        PrinezaConfig config = new Gson().fromJson(Files.readString(Path.of(args[0])), PrinezaConfig.class);
        MyLog.init(config.logConfig);
        run(config, Repository.getInstance());
    }

    /**
     * Serves the clients and the gRPC API until the Shutdown call closes the websocket server.
     */
    static void run(PrinezaConfig config, Repository repository) throws Exception {
        // Created before the listener starts, so TrafficUtil's getInstance() calls find it once
        // clients connect.
        TrafficPlanManager manager = TrafficPlanManager.getInstance(repository);
        WebsocketServerNetty server = new WebsocketServerNetty(config, repository);
        server.start();
        // The API starts only after start has bound the client port, so a client that reaches the
        // API can also reach the listener.
        Server apiServer = ServerBuilder.forPort(config.apiPort).addService(new ApiService(server)).build().start();
        logger.getLogger().info("Listening for clients on {} and for the API on {}", config.port, config.apiPort);

        // Blocks until close, or anything else, closes the listening channel.
        server.mChannel.closeFuture().sync();
        // The relays close with the worker group; their traffic is counted by then.
        server.mWorkerGroup.terminationFuture().sync();
        // The Shutdown call is still answering: a graceful shutdown lets its reply go.
        apiServer.shutdown().awaitTermination();
        // The manager stops its flusher and writes every loaded user's traffic through the
        // repository, so the repository is closed only after that.
        manager.shutdown();
        repository.close();
    }

    public void start() throws InterruptedException {
        ClientTransportManager transportManager = new ClientTransportManager(mConfig.users, mConfig, mRepository);
        // With AUTO_READ off, no bytes are read from an accepted connection until a handler calls
        // read.
        mChannel = new ServerBootstrap()
                .group(mBossGroup, mWorkerGroup)
                .channel(NioServerSocketChannel.class)
                .childOption(ChannelOption.AUTO_READ, false)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) throws Exception {
                        // The aggregator joins each request into one message with content of at
                        // most 65536 bytes. The same transportManager instance goes into every
                        // pipeline, which Netty allows only for a handler marked sharable.
                        channel.pipeline()
                                .addLast("http_codec", new HttpServerCodec())
                                .addLast("http_agg", new HttpObjectAggregator(65536))
                                .addLast("compression_handler", new WebSocketServerCompressionHandler())
                                .addLast("transport_manager", transportManager);
                    }
                })
                .bind(mConfig.port).sync().channel();
    }

    /**
     * Closing the listening channel releases run's first wait; the graceful worker shutdown
     * completes the termination future that run waits on next.
     */
    public void close() {
        mChannel.close();
        mBossGroup.shutdownGracefully();
        mWorkerGroup.shutdownGracefully();
    }
}
