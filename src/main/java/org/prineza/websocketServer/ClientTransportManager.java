/*
 * Handles the first HTTP request on each connection and decides how that connection continues. It
 * checks that the request decoded and asks for a websocket upgrade, then reads the username and
 * Host header. When traffic limiting is on, it looks up an active plan asynchronously before going
 * further. A request carrying both Sec-WebSocket-Key and Sec-WebSocket-Version is forwarded to a
 * configured destination; any other upgrade gets a 101 reply from this class, and the channel is
 * switched to tunnel handlers. In both cases the HTTP handlers and this handler are removed from
 * the pipeline by name, and every rejection sends a bare status response and closes the channel.
 */
package org.prineza.websocketServer;

import io.grpc.netty.shaded.io.netty.channel.ChannelFuture;
import io.grpc.netty.shaded.io.netty.channel.ChannelFutureListener;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandler;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandlerContext;
import io.grpc.netty.shaded.io.netty.channel.ChannelPipeline;
import io.grpc.netty.shaded.io.netty.channel.SimpleChannelInboundHandler;
import io.grpc.netty.shaded.io.netty.handler.codec.http.DefaultHttpResponse;
import io.grpc.netty.shaded.io.netty.handler.codec.http.FullHttpRequest;
import io.grpc.netty.shaded.io.netty.handler.codec.http.HttpHeaderNames;
import io.grpc.netty.shaded.io.netty.handler.codec.http.HttpHeaderValues;
import io.grpc.netty.shaded.io.netty.handler.codec.http.HttpHeaders;
import io.grpc.netty.shaded.io.netty.handler.codec.http.HttpResponseStatus;
import io.grpc.netty.shaded.io.netty.handler.codec.http.HttpVersion;
import io.grpc.netty.shaded.io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.grpc.netty.shaded.io.netty.util.ReferenceCountUtil;
import io.grpc.netty.shaded.io.netty.util.concurrent.Future;
import io.grpc.netty.shaded.io.netty.util.concurrent.GenericFutureListener;

import java.net.URI;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.prineza.classes.MyLog;
import org.prineza.classes.TrafficPlanManager;
import org.prineza.classes.User;
import org.prineza.classes.UserTraffic;
import org.prineza.classes.UserTrafficPlan;
import org.prineza.classes.Util;
import org.prineza.database.Repository;
import org.prineza.websocketServer.configs.PrinezaConfig;
import org.prineza.websocketServer.configs.WebsocketConfig;

/**
 * Marked sharable, so one instance serves many channels. Its fields are the same for every
 * connection and hold no per-channel state.
 */
@ChannelHandler.Sharable
public class ClientTransportManager extends SimpleChannelInboundHandler<FullHttpRequest>
{
    private static final MyLog logger = new MyLog(ClientTransportManager.class);
    private final User[] mUsers;
    private final PrinezaConfig mConfig;
    private Repository mRepository;


    public ClientTransportManager(User[] users, PrinezaConfig config, Repository repository)
    {
        mUsers = users;
        mConfig = config;
        mRepository = repository;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception
    {
        super.channelActive(ctx);
        // Requests a read explicitly so the first request arrives even when the channel does not
        // read on its own.
        ctx.read();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception
    {
        if (!request.decoderResult().isSuccess())
        {
            logger.getLogger().info("Bad request {}", request.uri());
            badRequest(ctx);
            return;
        }

        HttpHeaders headers = request.headers();
        // The value comparison ignores case. A request without Upgrade: websocket is answered with
        // 406.
        if (!headers.contains("Upgrade", "websocket", true))
        {
            logger.getLogger().info("Not websocket request received closing connection");
            notAcceptable(ctx);
            return;
        }

        String host = headers.get("Host");
        // By default the username comes from a request header. For a standard websocket handshake
        // it is taken from the URI instead.
        String uname = headers.get("username");
        String uri = request.uri();
        final boolean traditionalWebsocketReq;
        if (headers.contains("Sec-WebSocket-Key")
                && headers.contains("Sec-WebSocket-Version"))
        {
            traditionalWebsocketReq = true;
            uname = Util.extractUsername(uri);
        }
        else
        {
            traditionalWebsocketReq = false;
        }

        final String username = uname;
        logger.getLogger().info("Websocket request received username :" + username);

        // An empty username gives 401 and an empty Host gives 404, checked in that order.
        if (Util.isEmpty(username))
        {
            logger.getLogger().info("Username is empty closing connection");
            notAuthorized(ctx);
            return;
        }

        if (Util.isEmpty(host))
        {
            logger.getLogger().info("Host is empty closing connection");
            notFound(ctx);
            return;
        }

        UserTraffic userTraffic = null;
        if (mConfig.limitTraffic)
        {
            TrafficPlanManager manager = TrafficPlanManager.getInstance(mRepository);
            //Retain request
            FullHttpRequest reqCopy = request.retain();
            // SimpleChannelInboundHandler releases the request as soon as channelRead0 returns.
            // The retained reference keeps it usable in the listener, and each branch below
            // releases it exactly once.
            manager.getActiveUserPlan(username, ctx.executor()).addListener(new GenericFutureListener<Future<? super UserTrafficPlan>>()
            {
                @Override
                public void operationComplete(Future<? super UserTrafficPlan> future) throws Exception
                {
                    if (future.isSuccess())
                    {
                        UserTrafficPlan plan = (UserTrafficPlan) future.getNow();
                        if (plan != null)
                        {
                            // The traffic handler goes first in the pipeline so it sees inbound
                            // data before the other handlers. It is added only when an active plan
                            // exists.
                            ctx.pipeline().addFirst(ctx.executor(), "traffic_handler",
                                    new InboundTrafficPlanHandler(username, mRepository));

                            try
                            {
                                handleRequest(ctx, reqCopy, username, traditionalWebsocketReq, headers, host, uri);
                            }
                            catch (Exception e)
                            {
                                // Errors from handleRequest inside the listener are sent to
                                // exceptionCaught, which logs them and closes the channel.
                                exceptionCaught(ctx, e);
                            }
                            finally
                            {
                                ReferenceCountUtil.safeRelease(reqCopy);
                            }
                        }
                        else
                        {
                            logger.getLogger().info("There is no TrafficPlan fo user {}", username);
                            // Users with no active plan, or whose lookup failed, are refused with
                            // 406.
                            notAcceptable(ctx);
                            ReferenceCountUtil.safeRelease(reqCopy);
                        }
                    }
                    else
                    {
                        logger.getLogger().info("Can not get traffic plan for user {}", username);
                        notAcceptable(ctx);
                        ReferenceCountUtil.safeRelease(reqCopy);
                    }
                }
            });
        }
        else
        {
            // Without traffic limiting, the request is handled at once on the calling thread.
            handleRequest(ctx, request, username, traditionalWebsocketReq, headers, host, uri);
        }
    }

    private void handleRequest(ChannelHandlerContext ctx, FullHttpRequest request, String username, boolean traditionalWebsocketReq, HttpHeaders headers, String host, String uri)
    {
        if (traditionalWebsocketReq)
        {
            // A username not found in mUsers counts as expired, so unknown users also get 401.
            if (isExpired(username))
            {
                notAuthorized(ctx);
                return;
            }

            if (mConfig.websocketConfig == null)
            {
                logger.getLogger().error("You must setting 'websocketConfig' in config file");
                closeClient(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
                return;
            }
            // Matching uses only the path part of the URI, so a query string does not affect which
            // config is chosen.
            WebsocketConfig websocketConfig = findConfig(uri);
            if (websocketConfig == null)
            {
                logger.getLogger().warn("Can not find config for websocket path {}", uri);
                notAcceptable(ctx);
                return;
            }

            logger.getLogger().info("Forwarding request to traditional Websocket on {}:{}", websocketConfig.destAddress, websocketConfig.destPort);
            ChannelPipeline pipeline = ctx.pipeline();
            // For TCP destinations, WebSocketServerProtocolHandler takes the handshake on the
            // config path and messages go to WebsocketInboundHandler. For any other protocol the
            // HTTP handlers are removed and ForwardInboundHandler receives the connection.
            if ("TCP".equalsIgnoreCase(websocketConfig.destProtocol))
            {
                //Change uri to websocket path
                request.setUri(websocketConfig.path);
                pipeline.addLast("websocket_handler", new WebSocketServerProtocolHandler(websocketConfig.path, null, true));
                pipeline.addLast("websocket_message_receiver", new WebsocketInboundHandler(websocketConfig, host, username, mConfig.limitTraffic));
            }
            else
            {
                // Netty's remove by name throws if the handler is absent, so these names must
                // match the ones the pipeline was set up with.
                pipeline.remove("compression_handler");
                pipeline.remove("http_codec");
                pipeline.remove("http_agg");
                pipeline.addLast("forward_inbound_handler", new ForwardInboundHandler(websocketConfig, host, username, mConfig.limitTraffic, mRepository));
            }
            // This handler removes itself and passes on a retained request. The new handlers then
            // get the original request, while the automatic release after channelRead0 still
            // balances the count.
            pipeline.remove("transport_manager");
            ctx.fireChannelRead(request.retain());
        }

        else
        {
            if (mConfig.wstunnelConfigs == null)
            {
                logger.getLogger().error("You must setting 'wstunnelConfigs' in config file");
                closeClient(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
                return;
            }

            logger.getLogger().info("Forwarding request to wstunnelManager");
            // The key present without the version header (with both, the request would have taken
            // the other branch) turns on the two extra handlers added below.
            final boolean obfuscate = headers.contains("Sec-WebSocket-Key");
            //Removed before the 101 response: on that response it would remove itself
            ctx.pipeline().remove("compression_handler");
            //send 101 status code to client
            sendWebsocketTunnelResponseOk(ctx)
                    .addListener(new ChannelFutureListener()
                    {
                        @Override
                        public void operationComplete(ChannelFuture channelFuture) throws Exception
                        {
                            if (channelFuture.isSuccess())
                            {
                                // Pipeline changes wait until the 101 has been written, so that
                                // reply still passes through the HTTP encoder before the encoder
                                // is removed.
                                ChannelPipeline pipeline = channelFuture.channel().pipeline();
                                //Remove unnecessary handlers
                                pipeline.remove("http_codec");
                                pipeline.remove("http_agg");
                                pipeline.remove("transport_manager");

                                if (obfuscate)
                                {
                                    //Insert obfuscation handlers
                                    pipeline.addLast("obfuscate", new ObfuscateHandler());
                                    pipeline.addLast("de-obfuscate", new DeObfuscateHandler());
                                }

                                // ProtocolHandler sits after the optional pair in the pipeline, so
                                // it only receives data they pass on.
                                pipeline.addLast("protocol_handler", new ProtocolHandler(mConfig.wstunnelConfigs, username, mConfig.limitTraffic, mRepository));
                                //read transparent data
                                channelFuture.channel().read();
                            }
                            else
                            {
                                logger.getLogger().warn("Error in sending websocket response to client. {}", channelFuture.cause().getMessage());
                                //close channel on future fail
                                Util.closeOnFlush(channelFuture.channel());
                            }
                        }
                    });
        }
    }

    private ChannelFuture sendWebsocketTunnelResponseOk(ChannelHandlerContext ctx)
    {
        // Only the Upgrade and Connection headers are set, and the reply has no body.
        DefaultHttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
                HttpResponseStatus.SWITCHING_PROTOCOLS);
        response.headers().add(HttpHeaderNames.UPGRADE, HttpHeaderValues.WEBSOCKET);
        response.headers().add(HttpHeaderNames.CONNECTION, HttpHeaderValues.UPGRADE);
        return ctx.writeAndFlush(response);
    }

    private void badRequest(ChannelHandlerContext ctx)
    {
        closeClient(ctx, HttpResponseStatus.BAD_REQUEST);
    }

    private void notFound(ChannelHandlerContext ctx)
    {
        closeClient(ctx, HttpResponseStatus.NOT_FOUND);
    }

    private void notAcceptable(ChannelHandlerContext ctx)
    {
        closeClient(ctx, HttpResponseStatus.NOT_ACCEPTABLE);
    }

    private void notAuthorized(ChannelHandlerContext ctx)
    {
        closeClient(ctx, HttpResponseStatus.UNAUTHORIZED);
    }

    private void closeClient(ChannelHandlerContext ctx, HttpResponseStatus status)
    {
        // The status response is written, and the channel is closed once the write finishes,
        // whether or not it succeeded; a failure is only logged.
        ctx.writeAndFlush(new DefaultHttpResponse(HttpVersion.HTTP_1_1, status))
                .addListener(new ChannelFutureListener()
                {
                    @Override
                    public void operationComplete(@NotNull ChannelFuture future) throws Exception
                    {
                        if (!future.isSuccess())
                            logger.getLogger().warn("Error sending http response error to client. {}", future.cause().getMessage());
                        future.channel().close();
                    }
                });
    }

    private boolean isExpired(String username)
    {
        for (User user : mUsers)
        {
            if (Objects.equals(user.username, username))
                return user.isExpired();
        }
        return true;
    }

    private User findUser(String username)
    {
        // A linear scan that returns the first user with the same name, or null when none matches.
        for (User user : mUsers)
        {
            if (Objects.equals(user.username, username))
                return user;
        }
        return null;
    }

    private WebsocketConfig findConfig(String path)
    {
        // URI.create throws IllegalArgumentException for an invalid path, which ends in
        // exceptionCaught and closes the channel.
        URI uri = URI.create(path);
        String websocketPath = uri.getPath();
        for (WebsocketConfig c : mConfig.websocketConfig)
        {
            if (Objects.equals(c.path, websocketPath))
                return c;
        }
        return null;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception
    {
        // Every error on the channel is logged together with the JVM's active thread count, and
        // then the channel is closed.
        logger.getLogger().error("Error in TransportManager. Thread count : {} ", Thread.activeCount(), cause);
        ctx.close();
    }
}
