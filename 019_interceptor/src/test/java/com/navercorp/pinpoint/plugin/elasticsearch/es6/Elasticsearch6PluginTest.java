/*
 * Checks that a document write sent through the 6.x client's five-argument performRequest is
 * traced with its body size and index name. The method is looked up by name and called by
 * reflection, so the test does not bind to it at compile time. The request goes to a local stub
 * server inside an open trace. The test then reads the attributes of the first span event on that
 * trace.
 */
package com.navercorp.pinpoint.plugin.elasticsearch.es6;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;

import java.util.Collections;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.RestClient;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.elasticsearch.ElasticsearchStubServer;

import static org.junit.Assert.assertEquals;

/**
 * The 6.x client (es6 execution): its 5-argument performRequest, which 7.x no longer has, so it is called by name.
 */
public class Elasticsearch6PluginTest {

    /**
     * Starts the agent once for the class, before any client is built, so its instrumentation is
     * in place when RestClient is used.
     */
    @BeforeClass
    public static void start() {
        Agent.start();
    }

    @Test
    public void fiveArgumentRequestRecordsItsSize() throws Exception {
        // Port 0 lets the stub server pick a free port; try-with-resources closes both the client
        // and the server after the assertions.
        try (ElasticsearchStubServer server = new ElasticsearchStubServer(0);
             RestClient client = RestClient.builder(new HttpHost("127.0.0.1", server.getPort(), "http")).build()) {
            // A trace must be current on this thread for the interceptor to open a span event
            // around the request.
            Trace trace = Agent.getTraceContext().newTraceObject();
            try {
                // Reflection lets the call reach the 6.x method signature; any failure inside the
                // request surfaces as an InvocationTargetException.
                RestClient.class.getMethod("performRequest", String.class, String.class, Map.class, HttpEntity.class, Header[].class)
                        .invoke(client, "PUT", "/orders/_doc/1", Collections.emptyMap(),
                                new NStringEntity("{\"item\":\"book\"}", ContentType.APPLICATION_JSON), new Header[0]);
            } finally {
                // Closing in finally ends the trace even if the request throws, so its span events
                // are final before they are read.
                trace.close();
            }
            // Index 0 assumes the request's span event is the only or first one recorded in this
            // trace.
            Map<String, Object> attributes = ((DefaultTrace) trace).getSpanEvents().get(0).getAttributes();
            // The body {"item":"book"} is 15 characters of ASCII JSON, hence "15".
            assertEquals("15", attributes.get("es.request.size"));
            // The index name is the first path segment of "/orders/_doc/1".
            assertEquals("orders", attributes.get("es.index.name"));
        }
    }
}
