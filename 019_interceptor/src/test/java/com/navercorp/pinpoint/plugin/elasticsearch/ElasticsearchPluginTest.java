/*
 * Starts the agent with client event reporting on and the abnormal search threshold at 10. It runs
 * an in-process stub Elasticsearch server on a free port and indexes one document into "products"
 * and "archive". Each test runs a two-index _search inside a trace and checks the single span
 * event it recorded.
 */
package com.navercorp.pinpoint.plugin.elasticsearch;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.elasticsearch.ElasticsearchStubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * No field or method signature here names a client type: JUnit reads them before @BeforeClass starts the agent,
 * and a class loaded then is not woven.
 */
public class ElasticsearchPluginTest {

    private static ElasticsearchStubServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Set before Agent.start so that the plugin config reads them.
        System.setProperty("profiler.elasticsearch.report.client.event", "true");
        System.setProperty("profiler.elasticsearch.abnormal.search.threshold", "10");
        Agent.start();
        // Port 0 lets the stub server take a free port, read back through getPort().
        server = new ElasticsearchStubServer(0);
        for (String index : new String[]{"products", "archive"}) {
            perform("PUT", "/" + index + "/_doc/1", "{\"name\":\"blue shirt\"}");
        }
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    private static void perform(String method, String endpoint, String json) throws Exception {
        // Each call builds and closes its own client. Building it calls setNodes, so the host info
        // is filled before performRequest runs.
        try (RestClient client = RestClient.builder(new HttpHost("127.0.0.1", server.getPort(), "http")).build()) {
            Request request = new Request(method, endpoint);
            request.setJsonEntity(json);
            EntityUtils.consume(client.performRequest(request).getEntity());
        }
    }

    /** runs the request inside a trace and returns the span event it recorded */
    private static Frame tracedSearch(String json) throws Exception {
        // Cleared so that exactly one finished trace, this search's, is expected afterwards.
        Agent.clearFinishedTraces();
        Trace trace = Agent.getTraceContext().newTraceObject();
        try {
            perform("POST", "/products,archive/_search", json);
        } finally {
            trace.close();
        }
        List<DefaultTrace> traces = Agent.finishedTraces();
        assertEquals(1, traces.size());
        List<Frame> events = traces.get(0).getSpanEvents();
        assertEquals(1, events.size());
        return events.get(0);
    }

    private static String wildcard(String pattern) {
        return "{\"query\":{\"wildcard\":{\"name\":\"" + pattern + "\"}}}";
    }

    @Test
    public void searchIsRecordedWithSizesIndicesAndHosts() throws Exception {
        String json = wildcard("blue*");
        Frame event = tracedSearch(json);

        assertEquals(ElasticsearchConstants.ELASTICSEARCH, event.getServiceType());
        assertEquals("ElasticSearch", event.getDestinationId());
        assertEquals("127.0.0.1:" + server.getPort(), event.getEndPoint());
        Map<String, Object> attributes = event.getAttributes();
        assertEquals("products,archive", attributes.get("es.index.name"));
        // The request size is the query's length in UTF-8 bytes, recorded as a string.
        assertEquals(String.valueOf(json.getBytes(StandardCharsets.UTF_8).length), attributes.get("es.request.size"));
        assertTrue(Long.parseLong((String) attributes.get("es.response.size")) > 0);
        assertEquals(Arrays.asList("products", "archive"), ((Map<?, ?>) event.get("metricTags")).get("72.tableName"));
        // The short "blue*" pattern produces no events.
        assertNull(event.get("events"));
    }

    @Test
    public void longWildcardQueryIsFlagged() throws Exception {
        // "blue shirt*" is expected to produce an ACTIVE_TRACE_ES_LONG_FUZZY_QUERY event
        // containing the pattern, with the threshold of 10 set in start().
        Frame event = tracedSearch(wildcard("blue shirt*"));

        Map<?, ?> events = (Map<?, ?>) event.get("events");
        assertTrue(String.valueOf(events), String.valueOf(events.get("ACTIVE_TRACE_ES_LONG_FUZZY_QUERY")).contains("blue shirt*"));
    }
}
