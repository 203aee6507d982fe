/*
 * Checks that an HttpClient 4 GET made inside a trace carries the trace headers and is recorded as
 * exactly one span event. A local HttpServer keeps the headers of the last request it got, and
 * tracedGet runs one traced request and hands back its span event. The test then compares the
 * received headers with the finished trace's ids and checks the event's service type, end point,
 * status and URL.
 */
package com.navercorp.pinpoint.plugin.httpclient4;

import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;

@RunWith(AgentRunner.class)
public class HttpClient4PluginTest {

    private static HttpServer server;
    /**
     * Written by the server's handler thread and read by the test thread, so it is volatile.
     */
    private static volatile Headers received;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 makes the system pick a free port, so url() must read it back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received = exchange.getRequestHeaders();
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** GETs the URL in a trace and returns the span event recorded for it */
    private static Frame tracedGet(String url) throws Exception {
        // Clearing first means the one finished trace checked below can only come from this
        // request.
        Agent.clearFinishedTraces();
        Trace trace = Agent.getTraceContext().newTraceObject();
        // Try-with-resources closes the response and the client before the finally block closes
        // the trace, so the call has ended when the span is finished.
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            EntityUtils.consume(response.getEntity());
        } finally {
            trace.close();
        }
        List<DefaultTrace> traces = Agent.finishedTraces();
        // Exactly one trace holding exactly one span event is expected, the event for the execute
        // call.
        assertEquals(1, traces.size());
        assertEquals(1, traces.get(0).getSpanEvents().size());
        return traces.get(0).getSpanEvents().get(0);
    }

    @Test
    public void requestCarriesTraceHeadersAndRecordsEndPointStatusAndUrl() throws Exception {
        Frame event = tracedGet(url("/stock"));

        DefaultTrace trace = Agent.finishedTraces().get(0);
        // The three trace headers must match the recorded ids: transaction id, the event's next
        // span id, and the trace's own span id as parent.
        assertEquals(trace.getTraceId().getTransactionId(), received.getFirst(Header.HTTP_TRACE_ID.toString()));
        assertEquals(String.valueOf(event.get("nextSpanId")), received.getFirst(Header.HTTP_SPAN_ID.toString()));
        assertEquals(String.valueOf(trace.getTraceId().getSpanId()), received.getFirst(Header.HTTP_PARENT_SPAN_ID.toString()));
        assertEquals(HttpClient4Constants.HTTP_CLIENT_4, event.getServiceType());
        assertEquals("127.0.0.1:" + server.getAddress().getPort(), event.getEndPoint());
        assertEquals(200, event.getAttributes().get("http.status.code"));
        assertEquals(url("/stock"), event.getAttributes().get("http.url"));
    }
}
