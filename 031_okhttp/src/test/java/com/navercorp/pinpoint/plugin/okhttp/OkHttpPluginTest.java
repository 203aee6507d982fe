/*
 * Runs OkHttp 3 and OkHttp 2 calls under the agent against a local JDK HttpServer. Each traced
 * call must yield one OK_HTTP_CLIENT span event whose endpoint, status and next span id match the
 * trace headers the server received. The server answers every request with 201 and keeps the last
 * request's headers in a static volatile field, which the assertions read after the call returns.
 * A call outside a trace must arrive without a trace id header, and EndPointUtils.getPort is
 * checked on its own.
 */
package com.navercorp.pinpoint.plugin.okhttp;

import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.plugin.okhttp.v3.EndPointUtils;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(AgentRunner.class)
public class OkHttpPluginTest {

    private static HttpServer server;
    private static volatile Headers received;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url() and the endpoint assertion read the real
        // one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received = exchange.getRequestHeaders();
            // Length -1 sends no body. The distinct 201 status lets the test tell that the
            // recorded http.status.code came from this response.
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/orders";
    }

    /** runs the call in a trace; checks the headers the server saw against the one span event recorded */
    private static void assertTraced(Callable<Integer> call) throws Exception {
        // Traces left by earlier tests are cleared so exactly one finished trace can be expected.
        Agent.clearFinishedTraces();
        Trace trace = Agent.getTraceContext().newTraceObject();
        try {
            assertEquals(201, (int) call.call());
        } finally {
            // The trace is closed before inspection because the assertions below read it from the
            // finished traces.
            trace.close();
        }
        List<DefaultTrace> traces = Agent.finishedTraces();
        assertEquals(1, traces.size());
        List<Frame> events = traces.get(0).getSpanEvents();
        assertEquals(1, events.size());
        Frame event = events.get(0);
        assertEquals(OkHttpConstants.OK_HTTP_CLIENT, event.getServiceType());
        assertEquals("127.0.0.1:" + server.getAddress().getPort(), event.getEndPoint());
        assertEquals(201, event.getAttributes().get("http.status.code"));
        assertEquals(trace.getTraceId().getTransactionId(), received.getFirst(Header.HTTP_TRACE_ID.toString()));
        // The span id header must equal the nextSpanId recorded on this event, which ties the
        // callee side to this call.
        assertEquals(String.valueOf(event.get("nextSpanId")), received.getFirst(Header.HTTP_SPAN_ID.toString()));
    }

    @Test
    public void okHttp3CallCarriesTraceHeaders() throws Exception {
        assertTraced(() -> {
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
            try (okhttp3.Response response = client.newCall(new okhttp3.Request.Builder().url(url()).build()).execute()) {
                return response.code();
            }
        });
    }

    @Test
    public void okHttp2CallCarriesTraceHeaders() throws Exception {
        assertTraced(() -> {
            com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();
            com.squareup.okhttp.Response response = client.newCall(new com.squareup.okhttp.Request.Builder().url(url()).build()).execute();
            response.body().close();
            return response.code();
        });
    }

    @Test
    public void untracedCallSendsNoTraceHeaders() throws Exception {
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        client.newCall(new okhttp3.Request.Builder().url(url()).build()).execute().close();
        // received holds the headers of the most recent request, which here is this untraced call.
        assertNull(received.getFirst(Header.HTTP_TRACE_ID.toString()));
    }

    @Test
    public void portIsOmittedWhenDefaultOrUnset() {
        // A port equal to the second argument, or a port of 0, gives -1; 8080 against 80 is kept
        // as 8080.
        assertEquals(-1, EndPointUtils.getPort(443, 443));
        assertEquals(-1, EndPointUtils.getPort(0, 80));
        assertEquals(8080, EndPointUtils.getPort(8080, 80));
    }
}
