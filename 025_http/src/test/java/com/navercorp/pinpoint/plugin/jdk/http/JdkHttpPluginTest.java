/*
 * Sends real HttpURLConnection requests to an embedded JDK HTTP server inside a trace and checks
 * what the woven connection recorded. The server keeps the last request's headers so the tests can
 * see the trace headers the interceptor injected. Each test clears the finished traces first, so
 * the counts and indexes refer only to its own trace.
 */
package com.navercorp.pinpoint.plugin.jdk.http;

import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/**
 * Runs with the accessor interfaces on the boot class path, java.base reading the unnamed modules and
 * sun.net.www exported (the surefire argLine).
 */
@RunWith(AgentRunner.class)
public class JdkHttpPluginTest {

    private static HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private static volatile Headers received;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port; the tests read it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received = exchange.getRequestHeaders();
            byte[] body = "in stock".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/gone", exchange -> {
            // Length -1 sends no body; with status 404 the client's getInputStream throws
            // FileNotFoundException.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void requestIsTracedWithHeadersStatusAndUrl() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stock";
        Agent.clearFinishedTraces();
        Trace trace = Agent.getTraceContext().newTraceObject();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                assertEquals("in stock", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            // Closing in finally finishes the trace even when an assertion fails, so it still
            // lands in Agent.finishedTraces.
            trace.close();
        }

        List<DefaultTrace> traces = Agent.finishedTraces();
        assertEquals(1, traces.size());
        List<Frame> events = traces.get(0).getSpanEvents();
        // One span event is expected for the whole request, although connect, getInputStream and
        // the stream reads are each intercepted.
        assertEquals(1, events.size());
        Frame event = events.get(0);
        assertEquals(JdkHttpConstants.SERVICE_TYPE, event.getServiceType());
        assertEquals("127.0.0.1:" + server.getAddress().getPort(), event.getEndPoint());
        assertEquals(url, event.getAttributes().get("http.url"));
        assertEquals(200, event.getAttributes().get("http.status.code"));
        // The injected headers link the call to the callee: the trace id header carries this
        // transaction's id and the span id header carries the nextSpanId that the event handed on.
        assertEquals(trace.getTraceId().getTransactionId(), received.getFirst(Header.HTTP_TRACE_ID.toString()));
        assertEquals(String.valueOf(event.get("nextSpanId")), received.getFirst(Header.HTTP_SPAN_ID.toString()));
    }

    @Test
    public void failedReadOfAConnectedConnectionKeepsTheStatus() throws Exception {
        Agent.clearFinishedTraces();
        Trace trace = Agent.getTraceContext().newTraceObject();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/gone").openConnection();
            // Connecting first sets the connected flag before the read fails, the case the test
            // name describes; the 404 must still be recorded.
            connection.connect();
            assertThrows(FileNotFoundException.class, connection::getInputStream);
        } finally {
            trace.close();
        }

        Frame event = Agent.finishedTraces().get(0).getSpanEvents().get(0);
        assertEquals(404, event.getAttributes().get("http.status.code"));
    }
}
