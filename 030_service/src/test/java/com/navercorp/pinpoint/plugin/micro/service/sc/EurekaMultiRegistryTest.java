/*
 * Starts two EurekaStubServer instances and points the agent's multi-Eureka setting at the second,
 * then boots a Spring Boot provider whose own configuration names only the first. The test expects
 * the provider to appear once in each registry. It then seeds the second registry with an ORDERS
 * instance over HTTP and expects a Ribbon server list, built on the provider's EurekaClient, to
 * return that instance. provider and waitFor are package-visible, so other tests in this package
 * reuse the same boot settings and polling.
 */
package com.navercorp.pinpoint.plugin.micro.service.sc;

import com.navercorp.pinpoint.plugin.micro.service.DubboOfflineCheck;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.netflix.discovery.EurekaClient;
import com.netflix.loadbalancer.Server;
import com.netflix.niws.loadbalancer.DiscoveryEnabledNIWSServerList;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import stub.eureka.EurekaStubServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** A Spring Cloud Hoxton Eureka client application with a second Eureka (Eureka stand-ins), under the stand-in agent. */
@RunWith(AgentRunner.class)
public class EurekaMultiRegistryTest {

    /**
     * Has no beans of its own: auto-configuration builds the web server and Eureka client from the
     * properties that provider passes in.
     */
    @Configuration
    @EnableAutoConfiguration
    public static class Provider {
    }

    @Test
    public void registersInBothAndListsTheSecondOnesServers() throws Exception {
        // Each server is started with start(0), and its URL is always read back through
        // getServiceUrl rather than built by hand.
        EurekaStubServer eureka = new EurekaStubServer().start(0);
        EurekaStubServer second = new EurekaStubServer().start(0);
        // Set before the application context is built; defaultZone below names only the first
        // server, so the second can only be reached through this setting.
        System.setProperty("profiler.micro.service.multi.eureka.address", second.getServiceUrl());
        register(second, "{\"instance\":{\"instanceId\":\"orders-1\",\"hostName\":\"127.0.0.1\",\"app\":\"ORDERS\",\"ipAddr\":\"127.0.0.1\","
                + "\"status\":\"UP\",\"port\":{\"$\":9001,\"@enabled\":\"true\"},\"vipAddress\":\"orders\",\"dataCenterInfo\":"
                + "{\"@class\":\"com.netflix.appinfo.InstanceInfo$DefaultDataCenterInfo\",\"name\":\"MyOwn\"}}}");
        int port = DubboOfflineCheck.freePort();
        ConfigurableApplicationContext app = provider(eureka, port);
        try {
            // waitFor gives up silently after 15 s, so the two asserts below report which registry
            // is missing the instance.
            waitFor(() -> eureka.instances("provider").size() + second.instances("provider").size() == 2);
            assertEquals(Collections.singletonList("127.0.0.1:" + port), eureka.instances("provider"));
            assertEquals(Collections.singletonList("127.0.0.1:" + port), second.instances("provider"));

            EurekaClient client = app.getBean(EurekaClient.class);
            // A Ribbon server list for the VIP "orders", fed by the provider's own EurekaClient
            // through the supplier lambda.
            DiscoveryEnabledNIWSServerList list = new DiscoveryEnabledNIWSServerList("orders", () -> client);
            // The client fetches the registry every second (registry-fetch-interval-seconds=1), so
            // the list can be empty until the first fetch lands.
            waitFor(() -> !list.getInitialListOfServers().isEmpty());
            List<String> servers = new ArrayList<String>();
            for (DiscoveryEnabledServer server : list.getInitialListOfServers()) {
                servers.add(((Server) server).getHostPort());
            }
            assertEquals(Collections.singletonList("127.0.0.1:9001"), servers);
        } finally {
            // Runs in finally so that a failed assert still frees the port and both servers.
            app.close();
            eureka.stop();
            second.stop();
        }
    }

    /**
     * The extra `more` entries go in through a second properties() call, and for a key given twice
     * the later value wins. For example, EurekaOfflineTest's initial replication interval of 0
     * replaces the 1 set here. Nacos, Consul and Zookeeper are switched off so that only Eureka
     * registers the provider.
     */
    static ConfigurableApplicationContext provider(EurekaStubServer eureka, int port, String... more) {
        return new SpringApplicationBuilder(Provider.class).properties("spring.application.name=provider",
                "server.port=" + port, "eureka.client.service-url.defaultZone=" + eureka.getServiceUrl(), "eureka.instance.ip-address=127.0.0.1",
                "eureka.instance.prefer-ip-address=true",
                "eureka.client.registry-fetch-interval-seconds=1", "eureka.client.initial-instance-info-replication-interval-seconds=1",
                "spring.cloud.nacos.discovery.enabled=false", "spring.cloud.nacos.config.enabled=false",
                "spring.cloud.consul.enabled=false", "spring.cloud.zookeeper.enabled=false",
                "spring.cloud.httpclientfactories.ok.enabled=false").properties(more).run();
    }

    private static void register(EurekaStubServer eureka, String instance) throws Exception {
        // The path is appended with no separator, so the URL from getServiceUrl has to end in '/'.
        HttpURLConnection c = (HttpURLConnection) new URL(eureka.getServiceUrl() + "apps/ORDERS").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(instance.getBytes(StandardCharsets.UTF_8));
        }
        // Any answer other than 204 fails the test before the provider is started.
        assertEquals(204, c.getResponseCode());
    }

    /**
     * Checks the condition before each 200 ms sleep, so it returns at once if the condition
     * already holds, and it returns without error after about 15 s; callers assert afterwards.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
        }
    }
}
