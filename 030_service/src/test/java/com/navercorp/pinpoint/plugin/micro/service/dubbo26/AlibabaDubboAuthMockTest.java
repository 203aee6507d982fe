/*
 * Starts an in-process ZooKeeper and exports two GreetingService providers on free ports, one
 * while dynamic.router.envs is gray and one after clearing it. It then builds one remote consumer
 * reference with no retries. Each provider replies with its env word and the argument, so a test
 * can tell from the reply which provider served the call. The tests read provider URLs from
 * ZooKeeper, set a match result before each call, and switch auth and mock rules through Settings,
 * clearing them in finally.
 */
package com.navercorp.pinpoint.plugin.micro.service.dubbo26;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.rpc.RpcContext;
import com.navercorp.pinpoint.plugin.micro.service.DubboOfflineCheck;
import com.navercorp.pinpoint.plugin.micro.service.Settings;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.URLDecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Dubbo 2.6 (com.alibaba) providers and a consumer on an in-process ZooKeeper under the stand-in agent: a provider is
 * marked with this node's envs, calls follow the upstream match result, pass the service-auth filters by rule, and are mocked by rule.
 */
@RunWith(AgentRunner.class)
public class AlibabaDubboAuthMockTest {

    private static final String P = "profiler.micro.service.";
    private static final String SERVICE = GreetingService.class.getName();
    private static TestingServer zookeeper;
    private static CuratorFramework zk;
    private static ServiceConfig<GreetingService> service;
    private static ServiceConfig<GreetingService> base;
    private static ReferenceConfig<GreetingService> reference;
    private static GreetingService greeting;

    @BeforeClass
    public static void export() throws Exception {
        // Set before any export so the provider URLs carry mse.appId greeting-app.
        System.setProperty(P + "app.id", "greeting-app");
        zookeeper = new TestingServer(true);
        zk = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100));
        zk.start();
        ApplicationConfig application = new ApplicationConfig("greeting");
        // QoS is off, so the application opens no QoS port.
        application.setQosEnable(false);
        // Set only around the first export, so only that provider is marked gray and the second
        // carries no env.
        Settings.set(P + "dynamic.router.envs", "gray");
        service = export(application, "gray");
        Settings.set(P + "dynamic.router.envs", null);
        base = export(application, "base");
        reference = new ReferenceConfig<GreetingService>();
        reference.setApplication(application);
        reference.setRegistry(new RegistryConfig("zookeeper://" + zookeeper.getConnectString()));
        reference.setInterface(GreetingService.class);
        reference.setClient("netty4");
        // With zero retries, a refused call fails once instead of moving on to the other provider.
        reference.setRetries(0);
        // Remote scope makes calls go through the registry to a provider, not to an in-JVM export.
        reference.setScope("remote");
        greeting = reference.get();
    }

    private static ServiceConfig<GreetingService> export(ApplicationConfig application, final String env) throws Exception {
        ProtocolConfig protocol = new ProtocolConfig("dubbo", DubboOfflineCheck.freePort());
        protocol.setHost("127.0.0.1");
        protocol.setServer("netty4");
        ServiceConfig<GreetingService> provider = new ServiceConfig<GreetingService>();
        provider.setApplication(application);
        provider.setRegistry(new RegistryConfig("zookeeper://" + zookeeper.getConnectString()));
        provider.setProtocol(protocol);
        provider.setInterface(GreetingService.class);
        provider.setRef(new GreetingService() {
            @Override
            public String sayHello(String name) {
                // Replies such as "gray m0" or "base n0" name the provider that served the call.
                return env + " " + name;
            }
        });
        provider.export();
        return provider;
    }

    @AfterClass
    public static void stop() throws Exception {
        // The consumer is destroyed before the providers are unexported, and ZooKeeper is closed
        // last.
        reference.destroy();
        service.unexport();
        base.unexport();
        zk.close();
        zookeeper.close();
    }

    @Test
    public void providersAreMarkedWithTheirEnvs() throws Exception {
        String envs = "";
        // Each child node is a URL-encoded provider URL, decoded before it is parsed.
        for (String node : zk.getChildren().forPath("/dubbo/" + SERVICE + "/providers")) {
            URL url = URL.valueOf(URLDecoder.decode(node, "UTF-8"));
            assertEquals("greeting-app", url.getParameter("mse.appId"));
            // The base provider contributes an empty string, so the concatenation equals the gray
            // provider's value alone.
            envs += url.getParameter("__micro.service.env__", "");
        }
        assertEquals("[{\"tag\":\"gray\",\"priority\":0,\"desc\":\"gray\",\"type\":\"tag\"}]", envs);
    }

    @Test
    public void callsFollowTheUpstreamMatchResult() {
        // The %s becomes true or false: a matched result goes to the gray provider, an unmatched
        // one to base.
        String result = "[{\"appId\":\"greeting-app\",\"tag\":[\"gray\"],\"matched\":%s,\"carryData\":true,\"priority\":0}]";
        for (int i = 0; i < 5; i++) {
            // The attachment is set again before every call, alternating matched and unmatched
            // over five rounds.
            RpcContext.getContext().setAttachment("__microservice_match_result__", String.format(result, "true"));
            assertEquals("gray m" + i, greeting.sayHello("m" + i));
            RpcContext.getContext().setAttachment("__microservice_match_result__", String.format(result, "false"));
            assertEquals("base n" + i, greeting.sayHello("n" + i));
        }
    }

    @Test
    public void onlyAppsTheAuthRuleAllowsPass() {
        // The allowed list holds only trusted-app and targets is empty, so the caller greeting-app
        // is refused with a ServiceAuth Forbidden error.
        Settings.set(P + "auth.dubbo.rule", "{\"enable\":true,\"black\":false,\"appIds\":[\"trusted-app\"],\"targets\":[]}");
        try {
            try {
                greeting.sayHello("stranger");
                fail("greeting-app is not allowed");
            } catch (Exception expected) {
                assertTrue(expected.toString(), expected.toString().contains("[ServiceAuth]") && expected.toString().contains("Forbidden"));
            }
            // Only the property changes before the next call, and that call passes, so the
            // caller's app id is read per call.
            System.setProperty(P + "app.id", "trusted-app");
            assertTrue(greeting.sayHello("friend").endsWith(" friend"));
        } finally {
            // Restored in finally so the other tests keep calling as greeting-app.
            System.setProperty(P + "app.id", "greeting-app");
            Settings.set(P + "auth.dubbo.rule", null);
        }
    }

    @Test
    public void responsesAreMockedByRule() {
        // A forced mock for sayHello on this service that returns the JSON value mocked.
        Settings.set(P + "mock.rules", "[{\"dubboMockItems\":[{\"serviceName\":\"" + SERVICE + "\",\"version\":\"\",\"group\":\"\","
                + "\"methodName\":\"sayHello\",\"oper\":\"return+json\",\"value\":\"mocked\",\"executeCondition\":\"force\"}]}]");
        try {
            assertEquals("mocked", greeting.sayHello("anyone"));
        } finally {
            Settings.set(P + "mock.rules", null);
        }
        // Once the rule is cleared, a real provider answers; the check uses endsWith because
        // either env word may come first.
        assertTrue(greeting.sayHello("anyone").endsWith(" anyone"));
    }
}
