/*
 * Runs a real Netty HTTP server on a free loopback port under the agent runner and drives it with
 * the JDK HTTP client, checking the plugin's weaving per request path. The pipeline is codec, then
 * Outer, then Handler, and the path picks the case. /close answers and closes, /nested leaves the
 * answer to Outer after the inner read returns, and /fail throws so exceptionCaught answers with
 * 500. Each test then waits for the finished trace whose RPC name is the request URI.
 */
package com.navercorp.pinpoint.plugin.netty;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.plugin.netty.method.RequestTraceId;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A Netty 4.1 HTTP server on 127.0.0.1, woven by the stand-in agent. The handler answers with whether it ran under
 * the trace of its request and whether its response kept that trace's id.
 */
@RunWith(AgentRunner.class)
public class NettyPluginTest {

    /**
     * One event loop thread serves the listening socket and all child channels, so every read and
     * the interceptors around it run on that thread.
     */
    private static EventLoopGroup group;
    private static Channel server;
    /**
     * Chosen by binding to port 0 and read back in start().
     */
    private static int port;

    static class Handler extends SimpleChannelInboundHandler<HttpObject> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, HttpObject msg) {
            // The codec also passes content parts, and only the request head is checked.
            if (!(msg instanceof HttpRequest)) {
                return;
            }
            HttpRequest request = (HttpRequest) msg;
            // /nested gets no answer here; Outer writes it after this read returns.
            if (request.uri().startsWith("/nested")) {
                return;
            }
            if (request.uri().startsWith("/fail")) {
                throw new IllegalStateException("handler failed");
            }
            // bound is true only when the thread's trace has the same id the decoder stored on
            // this request.
            Trace trace = Agent.getTraceContext().currentTraceObject();
            boolean bound = trace != null && trace.getTraceId() == ((RequestTraceId) request)._$PINPOINT$_getTraceId();
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
            // The response is built while the trace is bound, so kept is true when the message
            // interceptor copied that trace's id onto it.
            boolean kept = trace != null && trace.getTraceId() == ((RequestTraceId) response)._$PINPOINT$_getTraceId();
            response.content().writeBytes(("bound " + bound + ", kept " + kept).getBytes(StandardCharsets.UTF_8));
            // Content-Length lets the client read the whole body without waiting for the
            // connection to close.
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            ctx.writeAndFlush(response);
            // Closing after the write makes the trace end on close, so the test can find it
            // finished.
            if (request.uri().startsWith("/close")) {
                ctx.close();
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // Answers 500 with the exception's message, so the /fail client gets a reply after the
            // trace ends on the exception.
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR,
                    Unpooled.copiedBuffer(cause.getMessage(), StandardCharsets.UTF_8));
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            ctx.writeAndFlush(response);
        }
    }

    /** answers /nested after the handler behind it has read the request */
    static class Outer extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            // The path is checked before the message is passed on to Handler.
            boolean nested = msg instanceof HttpRequest && ((HttpRequest) msg).uri().startsWith("/nested");
            ctx.fireChannelRead(msg);
            if (nested) {
                // Checked after the inner read has returned: true only if a trace is still bound
                // to the thread once the nested read unwinds.
                boolean bound = Agent.getTraceContext().currentTraceObject() != null;
                FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                        Unpooled.copiedBuffer("bound " + bound, StandardCharsets.UTF_8));
                response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
                ctx.writeAndFlush(response);
                ctx.close();
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        group = new NioEventLoopGroup(1);
        // Binding to port 0 takes a free port, and sync() waits until the server socket is bound.
        server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Outer sits before Handler, so Handler's read runs nested inside Outer's
                        // fireChannelRead call.
                        ch.pipeline().addLast(new HttpServerCodec(), new Outer(), new Handler());
                    }
                }).bind("127.0.0.1", 0).sync().channel();
        port = ((InetSocketAddress) server.localAddress()).getPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Closes the listening channel first, then stops the event loop.
        server.close().sync();
        group.shutdownGracefully().sync();
    }

    static HttpResponse<String> get(String path) throws Exception {
        // Builds a new client for each request and reads the body as a string.
        return HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method("GET", BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** the finished trace of the request, or null when none finished in time */
    static DefaultTrace trace(String uri) throws InterruptedException {
        // Polls up to 100 times with 50 ms sleeps, about 5 seconds, because the trace finishes on
        // the server's event loop and the response may reach the client first.
        for (int i = 0; i < 100; i++) {
            for (DefaultTrace trace : Agent.finishedTraces()) {
                if (uri.equals(trace.getSpan().getRpcName())) {
                    return trace;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void readsRunUnderTheRequestTraceWhichEndsOnClose() throws Exception {
        // The close path ends the trace on close, which makes it available to the lookup below.
        assertEquals("bound true, kept true", get("/close").body());
        DefaultTrace trace = trace("/close");
        assertEquals(NettyConstants.NETTY_HTTP_SERVER, trace.getSpan().getServiceType());
        assertTrue(trace.getSpan().getRemoteAddress().startsWith("/127.0.0.1:"));
        // The first span event is expected to be the block opened when the request was decoded.
        assertTrue(trace.getSpanEvents().get(0).getElapsed() >= 0);
    }

    @Test
    public void outerHandlerKeepsTheTraceAfterANestedRead() throws Exception {
        // Outer writes this body only after Handler's read has returned, so true means the trace
        // outlived the nested read.
        assertEquals("bound true", get("/nested").body());
        assertEquals(NettyConstants.NETTY_HTTP_SERVER, trace("/nested").getSpan().getServiceType());
    }

    @Test
    public void traceEndsOnAnException() throws Exception {
        // Handler throws on /fail, the 500 comes from exceptionCaught, and the trace must still
        // finish.
        HttpResponse<String> response = get("/fail");
        assertEquals(500, response.statusCode());
        assertEquals(NettyConstants.NETTY_HTTP_SERVER, trace("/fail").getSpan().getServiceType());
    }
}
