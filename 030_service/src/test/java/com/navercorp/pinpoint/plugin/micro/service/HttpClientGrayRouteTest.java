/*
 * Starts a Nacos registry and two local HTTP servers that answer with their own names. It
 * registers both servers under the service "orders", one tagged "gray" in its metadata, and points
 * the agent at that registry through Settings. Requests then go to a service host that no resolver
 * can turn into an address, so any answer proves the agent rewrote the target, and the body shows
 * which instance received it. A second test checks that a request already aimed at an IP still
 * works and logs no interceptor failure.
 */
package com.navercorp.pinpoint.plugin.micro.service;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.Interceptors;
import com.sun.net.httpserver.HttpServer;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import stub.nacos.NacosStubServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.Assert.assertEquals;

/**
 * HttpClient 4 requests to the service host "orders-svc.default" are routed under the stand-in agent to the instances
 * of the Nacos service "orders" (a Nacos stand-in on 127.0.0.1): an untagged request to the untagged instance, one
 * carrying the tag "gray" in the trace baggage, or sent from a node whose env is "gray", to the gray one.
 */
@RunWith(AgentRunner.class)
public class HttpClientGrayRouteTest {

    /**
     * Prefix shared by the agent settings this test sets and clears.
     */
    private static final String P = "profiler.micro.service.";
    private static NacosStubServer nacos;
    private static HttpServer base;
    private static HttpServer gray;

    @BeforeClass
    public static void start() throws Exception {
        nacos = new NacosStubServer().start(0);
        base = server("base");
        gray = server("gray");
        NamingService naming = NacosFactory.createNamingService(nacos.getAddress());
        naming.registerInstance("orders", "127.0.0.1", base.getAddress().getPort());
        Instance tagged = new Instance();
        tagged.setIp("127.0.0.1");
        tagged.setPort(gray.getAddress().getPort());
        // The tag list is JSON with one entry named "gray", the same text the second call puts
        // into the trace baggage.
        tagged.setMetadata(Collections.singletonMap("__micro.service.tag__", "[{\"name\":\"gray\"}]"));
        naming.registerInstance("orders", tagged);
        Settings.set(P + "registry.nacos.address", nacos.getAddress());
    }

    @AfterClass
    public static void stop() {
        // Undoes the registry setting made in start before the servers go down.
        Settings.set(P + "registry.nacos.address", null);
        base.stop(0);
        gray.stop(0);
        nacos.stop();
    }

    private static HttpServer server(String name) throws Exception {
        // Port 0 picks a free port; the body names the server, for example "gray", so the
        // assertions can see which instance answered.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = name.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** GET on the service host; no name is looked up (only routed addresses connect), retried until the first push came */
    private static String call() throws Exception {
        // The resolver rejects every name that is not an IPv4 literal, so "orders-svc.default" can
        // only connect after routing has replaced it with an instance address.
        try (CloseableHttpClient client = HttpClients.custom().setDnsResolver(host -> {
            if (!InetAddressUtils.isIPv4Address(host)) {
                throw new UnknownHostException(host + " not routed");
            }
            return new InetAddress[]{InetAddress.getByName(host)};
        }).build()) {
            for (int i = 0; ; i++) {
                try {
                    return EntityUtils.toString(client.execute(new HttpGet("http://orders-svc.default:8080/orders")).getEntity());
                } catch (UnknownHostException e) {
                    // Attempts run for i from 0 to 50, which is 51 tries with 200 ms pauses, about
                    // 10 s in all; only UnknownHostException is retried.
                    if (i == 50) {
                        throw e;
                    }
                    Thread.sleep(200);
                }
            }
        }
    }

    @Test
    public void requestsGoToTheInstanceOfTheirTagOrEnv() throws Exception {
        // With no tag in the trace and no env set, the untagged instance answers.
        assertEquals("base", call());

        // The tag goes into the baggage of a trace opened for this call; closing the trace in
        // finally keeps the tag out of the later env case.
        Trace trace = Agent.getTraceContext().newTraceObject();
        try {
            trace.getTraceId().baggageItems().put("__microservice_tag__", "[{\"name\":\"gray\"}]");
            assertEquals("gray", call());
        } finally {
            trace.close();
        }

        // The node's env alone now selects the gray instance; the setting is cleared in finally
        // for the other tests.
        Settings.set(P + "dynamic.router.envs", "gray");
        try {
            assertEquals("gray", call());
        } finally {
            Settings.set(P + "dynamic.router.envs", null);
        }
    }

    @Test
    public void aRequestToAnAddressKeepsItsRouteWithoutAFailure() throws Exception {
        List<String> failures = new CopyOnWriteArrayList<String>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Keeps only records that carry an exception and mention
                // InternalHttpClientInterceptor, so unrelated log output does not fail the test.
                if (record.getThrown() != null && record.getMessage().contains("InternalHttpClientInterceptor")) {
                    failures.add(record.getThrown().toString());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger interceptors = Logger.getLogger(Interceptors.class.getName());
        interceptors.addHandler(handler);
        // A default client with no custom resolver, sending straight to the base server's IP and
        // port.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpGet get = new HttpGet("http://127.0.0.1:" + base.getAddress().getPort() + "/orders");
            assertEquals("base", EntityUtils.toString(client.execute(get).getEntity()));
        } finally {
            interceptors.removeHandler(handler);
        }
        assertEquals(Collections.<String>emptyList(), failures);
    }
}
