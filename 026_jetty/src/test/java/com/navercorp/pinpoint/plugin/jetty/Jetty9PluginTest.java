package com.navercorp.pinpoint.plugin.jetty;

import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.Frame;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * An embedded Jetty 9.4 on 127.0.0.1, woven by the stand-in agent.
 */
@RunWith(AgentRunner.class)
public class Jetty9PluginTest {

    private static Server server;
    private static int port;

    /**
     * Answers every GET with status 202 and the body "api"; the tests compare that status with
     * both the HTTP response and the span's status annotation.
     */
    public static class Api extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setStatus(202);
            resp.getWriter().write("api");
        }
    }

    /** re-enters the woven handle method on the request's own thread, then answers like Api */
    public static class Nested extends Api {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Calls the channel's handle() again while it is already serving this request. An
            // IllegalStateException from that call is swallowed, so the response below is still
            // written and the outer span can finish with 202.
            try {
                ((Request) req).getHttpChannel().handle();
            } catch (IllegalStateException busy) {
                // the channel is already handling this request
            }
            super.doGet(req, resp);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // The port is chosen before the connector is built so that the metadata test can expect it
        // in the published ports list.
        port = JettyTestSupport.freePort();
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.setConnectors(new Connector[]{connector});
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/app");
        context.addServlet(Api.class, "/api/*");
        context.addServlet(Api.class, "/health");
        context.addServlet(Nested.class, "/nested");
        server.setHandler(context);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void serverMetadataIsPublishedAtStart() {
        String metadata = Agent.getTraceContext().getServerMetaDataHolder().toString();
        assertTrue(metadata, metadata.contains("type=JETTY, info=Eclipse Jetty/9.4.57, ports=[" + port + "]"));
    }

    @Test
    public void requestIsAServerSpanWithItsStatus() throws Exception {
        Frame span = JettyTestSupport.assertServerSpan(port, "/app/api/x", 202);
        assertEquals("127.0.0.1", span.getRemoteAddress());
    }

    @Test
    public void nestedHandleLeavesTheOuterSpanOpen() throws Exception {
        JettyTestSupport.assertServerSpan(port, "/app/nested", 202);
    }

    @Test
    public void excludedRequestIsNotTraced() throws Exception {
        assertEquals(202, JettyTestSupport.get(port, "/app/health").statusCode());
        // span() polls for 300 ms and returns null when no finished trace has the rpc name
        // /app/health, even though the request itself succeeded with 202.
        assertNull(JettyTestSupport.span("/app/health", 300));
    }

    @Test
    public void servletPathSpecsAreRegistered() {
        assertEquals("/api/*", Agent.getTraceContext().getMappingRegistry().match("/api/x", "PUT"));
    }
}
