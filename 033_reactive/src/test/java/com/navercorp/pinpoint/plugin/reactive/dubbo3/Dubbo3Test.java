/*
 * Starts a ZooKeeper test server and one Dubbo bootstrap that both exports and references
 * GreetingService, then checks through the consumer proxy what the agent's settings change about
 * each call. Every agent setting is a system property written in start before the servers begin.
 * The auth test rewrites the app id and restores it in a finally block. All tests share one static
 * proxy and one provider, so the outlier test compares against a reading taken inside itself
 * rather than against zero.
 */
package com.navercorp.pinpoint.plugin.reactive.dubbo3;

import com.navercorp.pinpoint.bootstrap.microservice.outlier.ServiceQuality;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.StatisticsData;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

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
import static org.junit.Assert.fail;

/**
 * A Dubbo 3.0 provider and consumer in this process, registered in an in-process ZooKeeper on 127.0.0.1, woven by
 * the stand-in agent; the mock, auth and outlier rules are the agent settings.
 */
@RunWith(AgentRunner.class)
public class Dubbo3Test {

    private static final String SERVICE = GreetingService.class.getName();
    /**
     * greet is answered with "mocked" on every call (force), while fail is answered with
     * "fallback" only when the call throws (exception); hello has no rule here, so it reaches the
     * provider.
     */
    private static final String MOCK_RULES = "[{\"dubboMockItems\":["
            + "{\"serviceName\":\"" + SERVICE + "\",\"version\":\"\",\"group\":\"\",\"methodName\":\"greet\","
            + "\"oper\":\"return+json\",\"value\":\"mocked\",\"executeCondition\":\"force\"},"
            + "{\"serviceName\":\"" + SERVICE + "\",\"version\":\"\",\"group\":\"\",\"methodName\":\"fail\","
            + "\"oper\":\"return+json\",\"value\":\"fallback\",\"executeCondition\":\"exception\"}]}]";
    /**
     * One argument item lists the values the first parameter ("[0]") may take; one of them holds
     * an apostrophe inside the JSON string.
     */
    private static final String TEST_MOCK_RULES = "[{\"dubboMockItems\":["
            + "{\"serviceName\":\"" + SERVICE + "\",\"version\":\"\",\"group\":\"\",\"methodName\":\"hello\","
            + "\"oper\":\"return+json\",\"value\":\"listed\",\"condition\":\"AND\",\"argumentMockItems\":["
            + "{\"type\":\"param\",\"name\":\"[0]\",\"operator\":\"list\",\"nameList\":[\"o'neil\",\"vip\"]}]}]}]";

    private static TestingServer zookeeper;
    private static int port;
    private static GreetingService service;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("profiler.micro.service.mock.rules", MOCK_RULES);
        System.setProperty("profiler.micro.service.mock.test.rules", TEST_MOCK_RULES);
        // Auth is on with one allowed app id, and the next line makes this process that app, so
        // calls pass until a test changes the id.
        System.setProperty("profiler.micro.service.auth.dubbo.rule", "{\"enable\":true,\"appIds\":[\"trusted\"]}");
        System.setProperty("profiler.micro.service.app.id", "trusted");
        // Rule 7 is the same key that consumerCallsAreCountedForOutlierEjection queries.
        System.setProperty("profiler.micro.service.outlier.7.enable", "true");
        // providers register and consumers look them up by interface, so the cluster joins a RegistryDirectory
        System.setProperty("dubbo.application.register-mode", "interface");
        System.setProperty("dubbo.application.service-discovery.migration", "FORCE_INTERFACE");
        // every Dubbo server listens on 127.0.0.1, written as one number: Dubbo takes a host starting "127." for unset
        System.setProperty("DUBBO_IP_TO_BIND", "2130706433");
        // true starts the server at once, so its port is known for the registry address below.
        zookeeper = new TestingServer(true);
        // Port 0 lets the system choose a free port; the socket closes at the end of the block so
        // Dubbo can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        ProtocolConfig protocol = new ProtocolConfig("dubbo", port);
        ServiceConfig<GreetingService> provider = new ServiceConfig<GreetingService>();
        provider.setInterface(GreetingService.class);
        // greet and hello prefix their answer so a result shows whether the provider or a mock
        // replied; fail always throws, giving the exception rule something to catch.
        provider.setRef(new GreetingService() {
            public String greet(String name) {
                return "greet " + name;
            }

            public String hello(String name) {
                return "hello " + name;
            }

            public String fail(String name) {
                throw new IllegalStateException("provider down");
            }
        });
        ReferenceConfig<GreetingService> consumer = new ReferenceConfig<GreetingService>();
        consumer.setInterface(GreetingService.class);
        // remote keeps the consumer from calling the local ref directly, so calls go through the
        // registry and the protocol.
        consumer.setScope("remote");
        // start exports the service, registers it in ZooKeeper and resolves the reference, so
        // consumer.get() afterwards returns a usable proxy.
        DubboBootstrap.getInstance().application(new ApplicationConfig("dubbo3-app"))
                .registry(new RegistryConfig("zookeeper://127.0.0.1:" + zookeeper.getPort())).protocol(protocol)
                .service(provider).reference(consumer).start();
        service = consumer.get();
    }

    @AfterClass
    public static void stop() throws Exception {
        DubboBootstrap.getInstance().stop();
        // Null when start threw before the server was created.
        if (zookeeper != null) {
            zookeeper.close();
        }
    }

    @Test
    public void callIsAnsweredByForcedMockRule() {
        // The forced rule answers greet, while hello, named by no rule in MOCK_RULES, still gets
        // the provider's answer.
        assertEquals("mocked", service.greet("ann"));
        assertEquals("hello ann", service.hello("ann"));
    }

    @Test
    public void listRuleMatchesANameWithAnApostrophe() {
        assertEquals("listed", service.hello("o'neil"));
        assertEquals("listed", service.hello("vip"));
    }

    @Test
    public void failedCallFallsBackToMockRule() {
        // The provider's IllegalStateException becomes "fallback" at the consumer instead of an
        // exception.
        assertEquals("fallback", service.fail("ann"));
    }

    @Test
    public void providerRefusesAppTheAuthRuleDoesNotAllow() {
        // With the allowed id the call passes, so the refusal below comes from the id change
        // alone.
        assertEquals("hello bob", service.hello("bob"));
        System.setProperty("profiler.micro.service.app.id", "stranger");
        try {
            service.hello("bob");
            fail("call from an app the rule does not list passed");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("[ServiceAuth]") && e.getMessage().contains("Forbidden"));
        } finally {
            // Restored even when the assertion fails, since the other tests expect calls to pass.
            System.setProperty("profiler.micro.service.app.id", "trusted");
        }
    }

    @Test
    public void consumerCallsAreCountedForOutlierEjection() {
        // The "*" entry may be null when no call was counted yet in this JVM, hence the null check
        // below.
        StatisticsData before = ServiceQuality.query("127.0.0.1:" + port, "7").get("*");
        service.hello("cid");
        service.hello("cid");

        StatisticsData after = ServiceQuality.query("127.0.0.1:" + port, "7").get("*");
        // Example: 3 counted before plus two calls gives 5; with no entry before, 2.
        assertEquals((before == null ? 0 : before.getCount()) + 2, after.getCount());
    }
}
