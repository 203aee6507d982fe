/*
 * Starts one local HTTP server that answers "live <path>", or echoes the request body on /echo,
 * then installs through Settings a mock rule list naming GET /orders and GET /report. Each HTTP
 * client type then calls the server's address. A path the rule names must come back as the rule's
 * JSON value, and any other path must come back from the server.
 */
package com.navercorp.pinpoint.plugin.micro.service;

import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.sun.net.httpserver.HttpServer;
import feign.Feign;
import feign.RequestLine;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.web.client.RestTemplate;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

/**
 * HTTP responses mocked by the test mock rule under the stand-in agent: RestTemplate, OkHttp 2 and 3, HttpClient 3
 * and 4, and Feign call a local server; a request the rule names is answered by the agent, any other one by the server.
 */
@RunWith(AgentRunner.class)
public class HttpMockTest {

    private static final String MOCKED = "{\"mocked\":true}";
    /**
     * Wraps 7000 'r' characters in {"report":"..."}, 7013 characters in all, so this mocked answer
     * is far longer than MOCKED.
     */
    private static final String REPORT = "{\"report\":\"" + String.join("", java.util.Collections.nCopies(7000, "r")) + "\"}";
    private static HttpServer server;
    private static String base;

    public interface Orders {
        @RequestLine("GET /orders")
        String orders();
    }

    @BeforeClass
    public static void start() throws Exception {
        // The application id is a system property, set before any client is made.
        System.setProperty("profiler.micro.service.app.id", "order-app");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Unmocked answers start with "live " and carry the path, for example "live /stock",
            // so they cannot be mistaken for a rule value.
            byte[] body = ("live " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Returns the request body unchanged, so a test can see whether a request reached the
        // server whole.
        server.createContext("/echo", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Two items, GET /orders and GET /report, each "return+json" with its JSON value; the
        // quotes are escaped because each value sits inside a JSON string.
        Settings.set("profiler.micro.service.mock.test.rules", "[{\"scMockItems\":[{\"method\":\"get\",\"path\":\"/orders\","
                + "\"oper\":\"return+json\",\"value\":\"" + MOCKED.replace("\"", "\\\"") + "\"},{\"method\":\"get\",\"path\":\"/report\","
                + "\"oper\":\"return+json\",\"value\":\"" + REPORT.replace("\"", "\\\"") + "\"}]}]");
    }

    @AfterClass
    public static void stop() {
        // Removes the rules installed in start, then stops the server.
        Settings.set("profiler.micro.service.mock.test.rules", null);
        server.stop(0);
    }

    @Test
    public void requestsTheRuleNamesAreMocked() throws Exception {
        RestTemplate restTemplate = new RestTemplate();
        assertEquals(MOCKED, restTemplate.getForObject(base + "/orders", String.class));
        // No rule names /stock, so the live server answers.
        assertEquals("live /stock", restTemplate.getForObject(base + "/stock", String.class));

        // One call per client library, each to the mocked /orders path.
        okhttp3.OkHttpClient ok3 = new okhttp3.OkHttpClient();
        assertEquals(MOCKED, ok3.newCall(new okhttp3.Request.Builder().url(base + "/orders").build()).execute().body().string());

        com.squareup.okhttp.OkHttpClient ok2 = new com.squareup.okhttp.OkHttpClient();
        assertEquals(MOCKED, ok2.newCall(new com.squareup.okhttp.Request.Builder().url(base + "/orders").build()).execute().body().string());

        try (CloseableHttpClient client = HttpClients.createDefault()) {
            assertEquals(MOCKED, EntityUtils.toString(client.execute(new HttpGet(base + "/orders")).getEntity()));
        }

        org.apache.commons.httpclient.methods.GetMethod get = new org.apache.commons.httpclient.methods.GetMethod(base + "/orders");
        new org.apache.commons.httpclient.HttpClient().executeMethod(get);
        assertEquals(MOCKED, get.getResponseBodyAsString());

        // Feign appends the @RequestLine path /orders to the base URL.
        assertEquals(MOCKED, Feign.builder().target(Orders.class, base).orders());
    }

    @Test
    public void longMockAnswerReachesHttpClient3Whole() throws Exception {
        org.apache.commons.httpclient.methods.GetMethod get = new org.apache.commons.httpclient.methods.GetMethod(base + "/report");
        new org.apache.commons.httpclient.HttpClient().executeMethod(get);
        // The whole 7013-character value must arrive, not just a first part of it.
        assertEquals(REPORT, get.getResponseBodyAsString());
    }

    @Test
    public void streamedBodyOfARequestNoRuleNamesIsSentWhole() throws Exception {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(base + "/echo");
            // InputStreamEntity can read its stream only once, so the echoed "order=42" shows the
            // body was not consumed before it reached the server.
            post.setEntity(new InputStreamEntity(new ByteArrayInputStream("order=42".getBytes(StandardCharsets.UTF_8))));
            assertEquals("order=42", EntityUtils.toString(client.execute(post).getEntity()));
        }
    }
}
