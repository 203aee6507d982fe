/*
 * Boots one shared provider in @BeforeClass against a NacosStubServer that serves both
 * registration and config. A second NacosStubServer is named by the multi-registry setting, and
 * xDS is turned on with a fixed mesh endpoint list and shutdown wait times. Every setting goes in
 * as a system property before the context starts. Listener methods on Provider write the static
 * timestamps and port that the tests read. Tests run in name order because the "z" test takes the
 * provider offline and closes the shared context, so it has to stay last.
 */
package com.navercorp.pinpoint.plugin.micro.service.sc;

import ch.qos.logback.classic.Logger;
import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.ribbon.NacosServer;
import com.alibaba.cloud.nacos.ribbon.NacosServerList;
import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.client.logging.logback.LogbackNacosLogging;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.plugin.micro.service.CommandClient;
import com.navercorp.pinpoint.plugin.micro.service.nacos.SCANacosCache;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.netflix.client.config.DefaultClientConfigImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.cloud.client.discovery.event.InstancePreRegisteredEvent;
import org.springframework.cloud.client.discovery.event.InstanceRegisteredEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import stub.nacos.NacosStubServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A Spring Boot 2.3 / Spring Cloud Hoxton / Spring Cloud Alibaba 2.2 provider registered in a Nacos stand-in (and a
 * second one, the multi-registry), configured from it, under the stand-in agent; lossless delay 1 s (surefire settings).
 */
@RunWith(AgentRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpringCloudNacosTest {

    /**
     * Serves both discovery and config for the provider.
     */
    private static NacosStubServer nacos;
    /**
     * Reached only through the multi-registry setting, never through the provider's own
     * properties.
     */
    private static NacosStubServer second;
    private static ConfigurableApplicationContext app;
    /**
     * Filled from WebServerInitializedEvent, because server.port=0 leaves the port unknown until
     * the server starts.
     */
    private static int port;
    /**
     * Volatile because it is written by event listeners and read by the test methods.
     */
    private static volatile long preRegistered;
    private static volatile long registered;

    @Configuration
    @EnableAutoConfiguration
    @RestController
    public static class Provider {

        /**
         * The sleep parameter keeps a request in flight; the last test uses 1500 ms.
         */
        @GetMapping("/hello")
        public String hello(@RequestParam(name = "sleep", defaultValue = "0") long sleep) throws InterruptedException {
            Thread.sleep(sleep);
            return "hello";
        }

        @EventListener
        public void onPreRegistered(InstancePreRegisteredEvent event) {
            // Paired with registered: the first test checks that the two are at least 1000 ms
            // apart.
            preRegistered = System.currentTimeMillis();
        }

        @EventListener
        public void onRegistered(InstanceRegisteredEvent<?> event) {
            registered = System.currentTimeMillis();
        }

        @EventListener
        public void onWebServer(WebServerInitializedEvent event) {
            port = event.getWebServer().getPort();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        nacos = new NacosStubServer().start(0);
        second = new NacosStubServer().start(0);
        // Published before the application starts, so the first value the environment sees is
        // greeting=one.
        nacos.publishConfig("provider.properties", "DEFAULT_GROUP", "greeting=one");
        set("profiler.micro.service.multi.nacos.address", second.getAddress());
        set("profiler.micro.service.envoy.xds.enable", "true");
        set("profiler.micro.service.xds.endpoints.mesh", "127.0.0.1:9101,127.0.0.1:9102");
        set("micro.service.shuthook.wait.time", "3000");
        set("profiler.micro.service.shutdown.request.space.wait.time", "500");
        // Each entry is split at its first '=' only, so a value that itself contains '=' stays
        // whole.
        for (String setting : Arrays.asList("spring.application.name=provider", "server.port=0", "server.address=127.0.0.1",
                "spring.cloud.nacos.discovery.server-addr=" + nacos.getAddress(), "spring.cloud.nacos.discovery.ip=127.0.0.1",
                "spring.cloud.nacos.config.server-addr=" + nacos.getAddress(), "spring.cloud.nacos.config.file-extension=properties",
                "eureka.client.enabled=false", "spring.cloud.httpclientfactories.ok.enabled=false",
                "spring.cloud.consul.enabled=false", "spring.cloud.zookeeper.enabled=false")) {
            set(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        // Started after every system property above is set.
        app = new SpringApplicationBuilder(Provider.class).run();
    }

    private static void set(String key, String value) {
        System.setProperty(key, value);
    }

    @AfterClass
    public static void stop() {
        // The last test has already closed the context, and then isActive is false, so it is not
        // closed twice.
        if (app != null && app.isActive()) {
            app.close();
        }
        nacos.stop();
        second.stop();
    }

    @Test
    public void registrationWaitsForTheLosslessDelayAndGoesToBothRegistries() throws Exception {
        // The gap between the two events, for example 1000 ms or more, is the lossless delay at
        // work.
        assertTrue(registered - preRegistered >= 1000);
        assertEquals(Collections.singletonList("127.0.0.1:" + port), nacos.instances("provider"));
        assertEquals(Collections.singletonList("127.0.0.1:" + port), second.instances("provider"));
        // get returns "code body", so a readiness check that answers "ok" gives "200 ok".
        assertEquals("200 ok", get("/__mse__/readiness", null));
    }

    @Test
    public void serverListAddsTheSecondRegistryAndFallsBackToXds() throws Exception {
        // "orders" is registered only in the second server, while servers() reads through
        // properties bound to the first.
        NacosFactory.createNamingService(second.getAddress()).registerInstance("orders", "127.0.0.1", 9001);
        assertEquals(Collections.singletonList("127.0.0.1:9001"), servers("orders"));
        // "mesh" exists in neither registry, so the list falls back to the xDS endpoints set in
        // start, in the order they were given.
        assertEquals(Arrays.asList("127.0.0.1:9101", "127.0.0.1:9102"), servers("mesh"));
    }

    @Test
    public void pushedConfigIsKeptAndNacosLoggingReloaded() throws Exception {
        // Polls every 100 ms for up to 20 s, then asserts, so a timeout fails on the assert.
        nacos.publishConfig("provider.properties", "DEFAULT_GROUP", "greeting=two");
        long end = System.currentTimeMillis() + 20000;
        while (!"two".equals(app.getEnvironment().getProperty("greeting")) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals("two", app.getEnvironment().getProperty("greeting"));
        // The cache holds the latest pushed content, keyed by group and data id.
        assertEquals("greeting=two", SCANacosCache.get("DEFAULT_GROUP", "provider.properties"));

        // The logging class recorded under "nacos" is Logback's, and the naming logger has at
        // least one appender again after the reload.
        assertEquals(LogbackNacosLogging.class.getName(), MicroServiceUtil.NACOS_LOGGING_CLASS_NAME.get("nacos"));
        assertTrue(((Logger) LoggerFactory.getLogger("com.alibaba.nacos.client.naming")).iteratorForAppenders().hasNext());
    }

    @Test
    public void zOfflineOnlineAndTheWaitForRequestsInFlight() throws Exception {
        // After offline, both registries are empty but the web server still answers.
        assertTrue(CommandClient.get("offline").contains("SpringCloud\toffline\tSUCCESS"));
        assertEquals(Collections.emptyList(), nacos.instances("provider"));
        assertEquals(Collections.emptyList(), second.instances("provider"));
        // While offline, a request is answered with the shutdown endpoint header naming this
        // provider.
        assertEquals("200 hello 127.0.0.1:" + port, get("/hello", "micro.service.shutdown.endpoint"));

        // Online re-registers the provider; only the first registry is checked here.
        assertTrue(CommandClient.get("online").contains("SpringCloud\tonline\tSUCCESS"));
        assertEquals(Collections.singletonList("127.0.0.1:" + port), nacos.instances("provider"));

        // Offline again before the close, so the close below starts from a deregistered provider.
        CommandClient.get("offline");
        ExecutorService pool = Executors.newSingleThreadExecutor();
        // A 1500 ms request runs on its own thread while the main thread closes the context.
        Future<String> slow = pool.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return get("/hello?sleep=1500", null);
            }
        });
        // Gives the request time to reach the server before close begins.
        Thread.sleep(300);
        app.close();
        // isDone read right after close() returns shows that the close waited for the request,
        // within the 3000 ms hook wait.
        assertTrue("the close waited for the request in flight", slow.isDone());
        assertEquals("200 hello", slow.get());
        pool.shutdown();
    }

    /**
     * Builds a new NacosServerList on the provider's discovery properties. initWithNiwsConfig must
     * run before getInitialListOfServers, because it is what passes the service name from the
     * client config.
     */
    private static List<String> servers(String service) {
        NacosServerList list = new NacosServerList(app.getBean(NacosDiscoveryProperties.class));
        DefaultClientConfigImpl config = new DefaultClientConfigImpl();
        config.setClientName(service);
        list.initWithNiwsConfig(config);
        List<String> servers = new ArrayList<String>();
        for (NacosServer server : list.getInitialListOfServers()) {
            servers.add(server.getHostPort());
        }
        return servers;
    }

    /** "code body[ header]" of a GET to the provider */
    private static String get(String path, String header) throws Exception {
        // Errors (codes of 400 and up) are read from the error stream, so their bodies are
        // returned as well. A missing header is appended as the text "null".
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        int code = c.getResponseCode();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            String body = new String(in.readAllBytes(), "UTF-8");
            return code + " " + body + (header == null ? "" : " " + c.getHeaderField(header));
        }
    }
}
