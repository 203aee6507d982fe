/*
 * Starts an embedded Jetty 8 server on a free local port with one handler, and checks what the
 * woven server recorded and sent. The handler answers /fail by keeping an EP header on the current
 * connection's generator and then throwing, answers /ep by keeping a different EP header, and
 * otherwise answers 203 with a short body. The tests cover the server metadata, the server span's
 * status, the absence of IllegalArgumentException logs across requests, and the EP header on both
 * handler responses and error responses that the generator makes itself.
 */
package com.navercorp.pinpoint.plugin.jetty;

import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.plugin.jetty.interceptor.JettyInterceptorUtils;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import org.eclipse.jetty.server.AbstractHttpConnection;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An embedded Jetty 8.1 on 127.0.0.1, woven by the stand-in agent (run by the jetty8 surefire execution).
 */
@RunWith(AgentRunner.class)
public class Jetty8PluginTest {

    private static Server server;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        port = JettyTestSupport.freePort();
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
                    throws IOException {
                if (target.startsWith("/fail")) {
                    // the EP header as Jetty78GeneratorStatusInterceptor keeps it on the generator; the failure makes
                    // the generator complete an error response by itself
                    ((EPHeaderAccessor) AbstractHttpConnection.getCurrentConnection().getGenerator())._$PINPOINT$_setEPHeader("ep=1");
                    // Jetty then completes a 500 response by itself, which
                    // errorResponseOfTheGeneratorCarriesTheEPHeader expects to carry ep=1.
                    throw new IllegalStateException("fails on purpose");
                }
                if (target.startsWith("/ep")) {
                    ((EPHeaderAccessor) AbstractHttpConnection.getCurrentConnection().getGenerator())._$PINPOINT$_setEPHeader("ep=2");
                }
                // 203 instead of 200, so the recorded status can only have come from this handler.
                response.setStatus(203);
                response.getWriter().write("api");
                // Marks the request as handled so Jetty does not answer it with a 404.
                baseRequest.setHandled(true);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void serverMetadataIsPublishedAtStart() {
        String metadata = Agent.getTraceContext().getServerMetaDataHolder().toString();
        // The holder's string must name the JETTY type, the server info and the port bound at
        // start.
        assertTrue(metadata, metadata.contains("type=JETTY, info=Eclipse Jetty/8.1.22, ports=[" + port + "]"));
    }

    @Test
    public void requestIsAServerSpanWithItsStatus() throws Exception {
        JettyTestSupport.assertServerSpan(port, "/api/x", 203);
    }

    @Test
    public void responseIsLookedUpOnEachTargetsOwnClass() throws Exception {
        List<Throwable> failures = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Only IllegalArgumentException records logged by JettyInterceptorUtils are
                // collected; two requests in a row must produce none.
                if (record.getThrown() instanceof IllegalArgumentException) {
                    failures.add(record.getThrown());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(JettyInterceptorUtils.class.getName());
        logger.addHandler(handler);
        try {
            JettyTestSupport.assertServerSpan(port, "/api/a", 203);
            JettyTestSupport.assertServerSpan(port, "/api/b", 203);
        } finally {
            // Removed in finally so the handler does not outlive this test.
            logger.removeHandler(handler);
        }
        assertEquals(Collections.emptyList(), failures);
    }

    @Test
    public void errorResponseOfTheGeneratorCarriesTheEPHeader() throws Exception {
        HttpResponse<String> response = JettyTestSupport.get(port, "/fail");
        assertEquals(500, response.statusCode());
        // With orElse(null), a missing header fails the comparison by showing null.
        assertEquals("ep=1", response.headers().firstValue(Header.HTTP_EP_HEADERS.toString()).orElse(null));
    }

    @Test
    public void responseOfTheHandlerCarriesTheEPHeader() throws Exception {
        HttpResponse<String> response = JettyTestSupport.get(port, "/ep");
        assertEquals(203, response.statusCode());
        assertEquals("ep=2", response.headers().firstValue(Header.HTTP_EP_HEADERS.toString()).orElse(null));
    }
}
