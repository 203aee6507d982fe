/*
 * Starts the agent and then a CXF JAX-RS server, and checks three things. The server span event
 * carries the matched path template, path instance and method. Argument and return recording
 * follows two profiler properties. A WebClient call inside a trace records a CXF_CLIENT event and
 * sends the trace and span id headers the server sees. Server traces are found by polling the
 * agent's finished traces for the request path.
 */
package com.navercorp.pinpoint.plugin.cxf;

import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.jaxrs.lifecycle.SingletonResourceProvider;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * A real JAX-RS server (CXF on its Jetty transport) on 127.0.0.1. No field or method signature here names a CXF
 * type: JUnit reads them before @BeforeClass starts the agent, and a class loaded then is not woven.
 */
public class CxfPluginTest {

    /**
     * Set by start and run by stop to destroy the server.
     */
    private static Runnable stopServer;
    /**
     * A free port, found by binding port 0 and closing the socket; the server binds it afterwards.
     */
    private static int port;
    /**
     * Written on a server thread and read on the test thread; volatile makes the latest map
     * visible.
     */
    private static volatile Map<?, ?> receivedHeaders;

    @Path("/orders")
    public static class OrderResource {
        @GET
        @Path("/{id}")
        public String get(@PathParam("id") String id) {
            // The body that getOrder compares against, and the return value the second test
            // expects to be recorded.
            return "order " + id;
        }
    }

    /** keeps the headers the server received; the server trace, whose span event CXF tags, is 026's Jetty plug-in's */
    public static class ReceivedHeaders extends AbstractPhaseInterceptor<Message> {
        public ReceivedHeaders() {
            // RECEIVE phase: runs as the request arrives, before the resource method.
            super(Phase.RECEIVE);
        }

        @Override
        public void handleMessage(Message message) {
            receivedHeaders = (Map<?, ?>) message.get(Message.PROTOCOL_HEADERS);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Called first, so the CXF classes loaded below are woven.
        Agent.start();
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
        factory.setResourceClasses(OrderResource.class);
        factory.setResourceProvider(OrderResource.class, new SingletonResourceProvider(new OrderResource()));
        factory.setAddress("http://127.0.0.1:" + port + "/");
        factory.getInInterceptors().add(new ReceivedHeaders());
        Server server = factory.create();
        stopServer = server::destroy;
    }

    @AfterClass
    public static void stop() {
        stopServer.run();
    }

    @After
    public void resetSettings() {
        // The agent shares this properties object, so one test's settings would otherwise leak
        // into the next; removing them turns both switches off again.
        Properties properties = Agent.getTraceContext().getProfilerConfig().getProperties();
        properties.remove("profiler.args.record.enable");
        properties.remove("profiler.return.record.enable");
    }

    /** GETs the order and returns the span event the server recorded */
    private static Frame getOrder(String id) throws Exception {
        // Cleared first so that only this request's server trace can match below.
        Agent.clearFinishedTraces();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/orders/" + id).openConnection();
        try (InputStream in = connection.getInputStream()) {
            assertEquals("order " + id, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // the server trace ends after the response is sent
        for (int i = 0; i < 100; i++) {
            for (DefaultTrace trace : Agent.finishedTraces()) {
                if (("/orders/" + id).equals(trace.getSpan().getRpcName())) {
                    return trace.getSpanEvents().get(0);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no server trace of /orders/" + id);
    }

    @Test
    public void matchedPathTemplateIsRecorded() throws Exception {
        Map<String, Object> attributes = getOrder("42").getAttributes();

        // The template joins the class and method @Path values; the instance is the actual request
        // path.
        assertEquals("/orders/{id}", attributes.get("jaxrs.path"));
        assertEquals("/orders/42", attributes.get("jaxrs.path.instance"));
        assertEquals(OrderResource.class.getName() + ".get", attributes.get("jaxrs.method"));
        // Neither argument nor return attributes appear while both switches are off.
        assertFalse(attributes.containsKey("args[0]"));
        assertFalse(attributes.containsKey("Return"));
    }

    @Test
    public void argumentsAndReturnValueAreRecordedWhenSwitchedOn() throws Exception {
        Properties properties = Agent.getTraceContext().getProfilerConfig().getProperties();
        properties.setProperty("profiler.args.record.enable", "true");
        properties.setProperty("profiler.return.record.enable", "true");

        Map<String, Object> attributes = getOrder("7").getAttributes();

        // Strings are recorded quoted, JSON style: the argument 7 becomes "7" and the return
        // becomes "order 7" in quotes.
        assertEquals("\"7\"", attributes.get("args[0]"));
        assertEquals("\"order 7\"", attributes.get("Return"));
    }

    @Test
    public void clientRequestCarriesTraceHeaders() {
        Agent.clearFinishedTraces();
        // The client event is recorded only inside an active trace, so the request runs within
        // one.
        Trace trace = Agent.getTraceContext().newTraceObject();
        try {
            assertEquals("order 5", WebClient.create("http://127.0.0.1:" + port + "/orders/5").get(String.class));
        } finally {
            trace.close();
        }

        Frame event = ((DefaultTrace) trace).getSpanEvents().get(0);
        assertEquals(CxfConstants.CXF_CLIENT, event.getServiceType());
        assertEquals("127.0.0.1:" + port, event.getEndPoint());
        // Header values arrive as lists: the trace id header holds the transaction id, and the
        // span id header holds the event's nextSpanId.
        assertEquals(Collections.singletonList(trace.getTraceId().getTransactionId()), receivedHeaders.get(Header.HTTP_TRACE_ID.toString()));
        assertEquals(Collections.singletonList(String.valueOf(event.get("nextSpanId"))), receivedHeaders.get(Header.HTTP_SPAN_ID.toString()));
    }
}
