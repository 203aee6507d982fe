/*
 * Runs a JDK HTTP server as backend and a reactive Spring Boot gateway whose only route sends
 * every path to it through Ribbon, then sends requests with java.net.http and checks what the
 * agent left behind. The Probe filter, ordered just after load balancing, copies the trace baggage
 * and the canary scope's attachment into the static SEEN map, which is cleared before each test
 * and read after its response. The gray rules come from a system property set before the gateway
 * starts. The backend echoes the request body and, for /down, adds the shutdown headers, so the
 * shutdown path shows in ShutDownContext and CountingServerList.
 */
package com.navercorp.pinpoint.plugin.reactive.gateway;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryMatchResult;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.plugin.reactive.MicroServiceReactivePlugin;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.DefaultInterceptorScope;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.filter.LoadBalancerClientFilter;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A Spring Cloud Gateway (Hoxton, Ribbon balancing) on 127.0.0.1 in front of a JDK HTTP server, woven by the
 * stand-in agent: the gray rules are the agent settings, a probe filter right after load balancing reads what
 * the plug-in left on the request's thread.
 */
@RunWith(AgentRunner.class)
public class GatewayTest {

    /**
     * Two AND rules for app backend: /echo tags gray when header user equals vip, and /order tags
     * blue when the JSON body field user.level equals gold.
     */
    private static final String RULES = "{\"backend\":["
            + "{\"appId\":\"backend\",\"tags\":[\"gray\"],\"path\":\"/echo\",\"condition\":\"AND\",\"triggerPolicy\":\"content\","
            + "\"restItems\":[{\"name\":\"user\",\"type\":\"header\",\"operator\":\"rawvalue\",\"cond\":\"==\",\"datum\":\"vip\"}]},"
            + "{\"appId\":\"backend\",\"tags\":[\"blue\"],\"path\":\"/order\",\"condition\":\"AND\",\"triggerPolicy\":\"content\","
            + "\"restItems\":[{\"name\":\"user.level\",\"type\":\"body\",\"operator\":\"rawvalue\",\"cond\":\"==\",\"datum\":\"gold\"}]}]}";

    /**
     * Written by the Probe on a gateway thread and read by the test thread, hence a concurrent
     * map; its keys are "baggage" and "canary".
     */
    private static final Map<String, Object> SEEN = new ConcurrentHashMap<String, Object>();
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static HttpServer backend;
    /**
     * "host:port" of the backend, used as Ribbon's server list, as the shutdown header's value and
     * as the key checked in ShutDownContext.
     */
    private static String backendEndpoint;
    private static ConfigurableApplicationContext gateway;

    @BeforeClass
    public static void start() throws IOException {
        // Set before the gateway is built so the rules are present when its requests are handled.
        System.setProperty("profiler.micro.service.canary.rest.rules", RULES);
        // Port 0 picks a free port; a backlog of 0 leaves the system default.
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backendEndpoint = "127.0.0.1:" + backend.getAddress().getPort();
        backend.createContext("/", exchange -> {
            // Every path answers 200 with "echo:" plus the exact request body, so a test can see
            // the body crossed the gateway; a GET gives just "echo:".
            byte[] body = ("echo:" + new String(readAll(exchange.getRequestBody()), "UTF-8")).getBytes("UTF-8");
            if ("/down".equals(exchange.getRequestURI().getPath())) {
                // what a provider in graceful shutdown answers with
                exchange.getResponseHeaders().add("micro.service.shutdown.endpoint", backendEndpoint);
                exchange.getResponseHeaders().add("micro.service.shutdown.service.name", "backend");
            }
            // The length is sent with the headers, so the body is fully built before this call.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        backend.start();
        gateway = new SpringApplicationBuilder(GatewayApp.class).web(WebApplicationType.REACTIVE).properties(
                "server.address=127.0.0.1", "server.port=0",
                "spring.cloud.gateway.routes[0].id=backend", "spring.cloud.gateway.routes[0].uri=lb://backend",
                "spring.cloud.gateway.routes[0].predicates[0]=Path=/**",
                "backend.ribbon.listOfServers=" + backendEndpoint,
                "backend.ribbon.NIWSServerListClassName=" + CountingServerList.class.getName()).run();
    }

    @AfterClass
    public static void stop() {
        // Both are null when start failed before creating them; the gateway is closed before its
        // backend.
        if (gateway != null) {
            gateway.close();
        }
        if (backend != null) {
            backend.stop(0);
        }
    }

    @Before
    public void clear() {
        // Without this, a test could read the baggage or results left by an earlier request.
        SEEN.clear();
    }

    @Test
    public void canaryFilterMatchesEachGrayRuleIntoTheBaggage() throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder(gatewayUri("/echo")).header("user", "vip").GET());

        assertEquals("echo:", response.body());
        // Both rules are kept in their order: the first (gray, /echo) matches the header, the
        // second (blue, /order) does not, since neither its path nor its body field is present.
        List<CanaryMatchResult> results = (List<CanaryMatchResult>) SEEN.get("canary");
        assertEquals(2, results.size());
        assertTrue(results.get(0).getMatched());
        assertEquals("gray", results.get(0).getTag().get(0));
        assertFalse(results.get(1).getMatched());

        // the tag and the match results go into the baggage before load balancing
        Map<String, String> baggage = (Map<String, String>) SEEN.get("baggage");
        // "cs" holds the matched tag with "(DEFAULT)" appended.
        assertEquals("gray(DEFAULT)", baggage.get("cs"));
        assertTrue(baggage.get("__microservice_tag__"), baggage.get("__microservice_tag__").contains("gray"));
        assertTrue(baggage.get("__microservice_match_result__"), baggage.get("__microservice_match_result__").contains("\"matched\":true"));
    }

    @Test
    public void theUserTagWinsOverTheTagOfAMatchedRule() throws Exception {
        // The request matches the gray rule and also names blue in x-mse-tag; the assertion below
        // expects blue alone in the tags.
        send(HttpRequest.newBuilder(gatewayUri("/echo")).header("user", "vip").header("x-mse-tag", "blue").GET());

        String tags = ((Map<String, String>) SEEN.get("baggage")).get("__microservice_tag__");
        assertTrue(tags, tags.contains("blue") && !tags.contains("gray"));
    }

    @Test
    public void requestBodyIsCachedForBodyRulesAndStillSent() throws Exception {
        // The rule reaches user.level through the nested JSON object.
        String body = "{\"user\":{\"level\":\"gold\"}}";
        HttpResponse<String> response = send(HttpRequest.newBuilder(gatewayUri("/order"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)));

        // The echo proves the body still reached the backend whole after the gateway read it for
        // matching.
        assertEquals("echo:" + body, response.body());
        String results = ((Map<String, String>) SEEN.get("baggage")).get("__microservice_match_result__");
        assertTrue(results, results.contains("blue") && results.contains("\"matched\":true"));
    }

    @Test
    public void shutdownHeaderRecordsProviderAndRefreshesBalancer() throws Exception {
        // This request goes through the balancer before the counter is read, so the rise checked
        // below comes from the /down call.
        send(HttpRequest.newBuilder(gatewayUri("/echo")).GET());
        int updates = CountingServerList.UPDATES.get();

        HttpResponse<String> response = send(HttpRequest.newBuilder(gatewayUri("/down")).GET());

        assertEquals("echo:", response.body());
        // The endpoint sent in the shutdown header is now listed as shut down.
        assertTrue(ShutDownContext.shutDownServerMap.containsKey(backendEndpoint));
        // A higher count means the balancer fetched its server list again after the /down
        // response.
        assertTrue(CountingServerList.UPDATES.get() > updates);
    }

    private static URI gatewayUri(String path) {
        return URI.create("http://127.0.0.1:" + gateway.getEnvironment().getProperty("local.server.port") + path);
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // Each send asserts status 200, so tests only go on with successful responses.
        HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        return response;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies only the n bytes each read returns and stops once read no longer returns a
        // positive count, such as -1 at end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Auto-configuration builds the gateway from the route properties; the probe filter is the
     * only bean declared here.
     */
    @Configuration
    @EnableAutoConfiguration
    public static class GatewayApp {
        @Bean
        public GlobalFilter probe() {
            return new Probe();
        }
    }

    /** right after load balancing: keeps the trace baggage and the canary match results of this request's thread */
    static class Probe implements GlobalFilter, Ordered {
        @Override
        public int getOrder() {
            // One past the load balancer filter's order, so the probe runs after Ribbon has picked
            // a server and sees what was set before it.
            return LoadBalancerClientFilter.LOAD_BALANCER_CLIENT_FILTER_ORDER + 1;
        }

        @Override
        public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
            // Null when no trace is active on this thread; then no baggage is stored.
            Trace trace = Agent.getTraceContext().currentRawTraceObject();
            if (trace != null) {
                // Copied so the test reads the baggage as it stood at this point.
                SEEN.put("baggage", new HashMap<String, String>(trace.getTraceId().baggageItems()));
            }
            // The canary scope's current attachment holds the match results, which the canary test
            // casts to List<CanaryMatchResult>.
            Object results = DefaultInterceptorScope.get(MicroServiceReactivePlugin.CANARY_SCOPE).getCurrentInvocation().getAttachment();
            if (results != null) {
                SEEN.put("canary", results);
            }
            // The probe only observes; the exchange goes on unchanged.
            return chain.filter(exchange);
        }
    }
}
