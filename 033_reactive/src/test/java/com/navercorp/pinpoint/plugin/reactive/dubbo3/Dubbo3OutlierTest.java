/*
 * Starts an embedded ZooKeeper, two Dubbo providers of GreetingService on free loopback ports (one
 * always throws) and a consumer with no retries. All of it is configured through system properties
 * set before any bootstrap runs. The test makes four calls and expects the outlier statistics of
 * both endpoints to add up to four. It then waits until 20 calls in a row succeed, and finally
 * waits for a failure once isolation ends. ENDPOINTS is filled in provider order with the ip:port
 * strings the statistics are queried by.
 */
package com.navercorp.pinpoint.plugin.reactive.dubbo3;

import com.navercorp.pinpoint.bootstrap.microservice.outlier.ServiceQuality;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.StatisticsData;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.curator.test.TestingServer;
import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.apache.dubbo.config.bootstrap.DubboBootstrap;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A Dubbo 3.0 application with 030_service beside this part (execution with030): of two providers, each in its own
 * application model, the one whose calls fail is isolated by 030's outlier router and called again after its time; each
 * call is counted once in the outlier statistics.
 */
@RunWith(AgentRunner.class)
public class Dubbo3OutlierTest {

    /**
     * Property prefix for outlier config key "7", the same key OutlierMetricsFilter loads and
     * ServiceQuality.query reads here.
     */
    private static final String P = "profiler.micro.service.outlier.7.";
    private static TestingServer zookeeper;
    private static GreetingService service;
    private static final List<String> ENDPOINTS = new ArrayList<String>();

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty(P + "enable", "true");
        System.setProperty(P + "count.biz.error", "true");
        System.setProperty(P + "time.window", "2");
        // The second loop waits at most 15 seconds past the first deadline for isolation to end,
        // which relies on this isolation.time.
        System.setProperty(P + "isolation.time", "1000");
        // Interface-level registration and discovery are forced, so the consumer finds the
        // providers in ZooKeeper by interface.
        System.setProperty("dubbo.application.register-mode", "interface");
        System.setProperty("dubbo.application.service-discovery.migration", "FORCE_INTERFACE");
        System.setProperty("DUBBO_IP_TO_BIND", "2130706433");
        zookeeper = new TestingServer(true);
        provider("good", false);
        provider("bad", true);
        ReferenceConfig<GreetingService> consumer = new ReferenceConfig<GreetingService>();
        consumer.setInterface(GreetingService.class);
        consumer.setScope("remote");
        // Zero retries makes each call reach one provider once, which keeps the statistics at one
        // count per call.
        consumer.setRetries(0);
        bootstrap("consumer").reference(consumer).start();
        service = consumer.get();
    }

    private static DubboBootstrap bootstrap(String name) {
        ApplicationConfig application = new ApplicationConfig(name);
        application.setQosEnable(false);
        return DubboBootstrap.newInstance().application(application).registry(new RegistryConfig("zookeeper://127.0.0.1:" + zookeeper.getPort()));
    }

    private static void provider(String name, final boolean failing) throws Exception {
        int port;
        // The socket only reserves a free port number and is closed before Dubbo binds to it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        ENDPOINTS.add("127.0.0.1:" + port);
        ServiceConfig<GreetingService> provider = new ServiceConfig<GreetingService>();
        provider.setInterface(GreetingService.class);
        provider.setRef(new GreetingService() {
            public String greet(String name) {
                return hello(name);
            }

            public String hello(String name) {
                // call() uses hello, so the failing provider throws on every test call; greet and
                // fail also go through hello.
                if (failing) {
                    throw new IllegalStateException("provider down");
                }
                return "hello " + name;
            }

            public String fail(String name) {
                return hello(name);
            }
        });
        bootstrap(name).protocol(new ProtocolConfig("dubbo", port)).service(provider).start();
    }

    @AfterClass
    public static void stop() throws Exception {
        DubboBootstrap.reset();
        if (zookeeper != null) {
            zookeeper.close();
        }
    }

    private static boolean call() {
        try {
            service.hello("x");
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Test
    public void aFailingProviderIsIsolatedAndReleasedAfterItsTime() throws Exception {
        for (int i = 0; i < 4; i++) {
            call();
        }
        long counted = 0;
        for (String endpoint : ENDPOINTS) {
            StatisticsData all = ServiceQuality.query(endpoint, "7").get("*");
            // The "*" entry is read for each endpoint; an endpoint with no entry adds 0.
            counted += all == null ? 0 : all.getCount();
        }
        assertEquals("calls counted in the outlier statistics", 4, counted);
        long deadline = System.currentTimeMillis() + 20000;
        int successesInARow = 0;
        // A failure resets the run to 0, so 20 successes in a row means the failing provider
        // stopped receiving calls, which is taken as isolation.
        while (successesInARow < 20 && System.currentTimeMillis() < deadline) {
            successesInARow = call() ? successesInARow + 1 : 0;
            Thread.sleep(20);
        }
        assertTrue("the failing provider is isolated", successesInARow >= 20);
        boolean failedAgain = false;
        while (!failedAgain && System.currentTimeMillis() < deadline + 15000) {
            // A single failure means the isolated provider was called again, which ends the loop.
            failedAgain = !call();
            Thread.sleep(100);
        }
        assertTrue("the failing provider is called again after its isolation time", failedAgain);
    }
}
