/*
 * Exports two Dubbo 2.7 GreetingService providers against an in-process ZooKeeper, plus one remote
 * consumer, then checks how the agent marks, routes and mocks calls. The first provider is
 * exported while the dynamic.router.envs setting is "gray", the second after that setting is set
 * to null. The providers reply with a "gray " or "base " prefix, so each assertion on a reply
 * shows which provider served it. Routing comes from canary rules with the trace baggage, from an
 * RpcContext attachment, or from this node's envs. Each test switches rules on through Settings
 * and sets them back to null in a finally block, because all tests share the static providers and
 * consumer.
 */
package com.navercorp.pinpoint.plugin.micro.service.dubbo27;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.plugin.micro.service.Settings;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.apache.dubbo.rpc.RpcContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.URLDecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Dubbo 2.7 (org.apache) gray routing and mocks under the stand-in agent: a provider exported while this node's envs
 * say "gray" and one exported without, on an in-process ZooKeeper, and a consumer whose calls are matched, routed
 * and mocked by the rules in the settings.
 */
@RunWith(AgentRunner.class)
public class ApacheDubboGrayMockTest {

    private static final String P = "profiler.micro.service.";
    private static final String SERVICE = GreetingService.class.getName();
    private static TestingServer zookeeper;
    private static CuratorFramework zk;
    private static ServiceConfig<GreetingService> gray;
    private static ServiceConfig<GreetingService> base;
    private static ReferenceConfig<GreetingService> reference;
    private static GreetingService greeting;

    @BeforeClass
    public static void export() throws Exception {
        // The app id is set before either export, and providersAreMarkedWithTheirEnvs expects
        // greeting-app on every provider URL.
        System.setProperty(P + "app.id", "greeting-app");
        zookeeper = new TestingServer(true);
        zk = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100));
        zk.start();
        // Only the provider exported while envs is "gray" is expected to carry the env marker, so
        // swapping these steps would swap which provider answers "gray".
        Settings.set(P + "dynamic.router.envs", "gray");
        gray = Providers.export(zookeeper, name -> "gray " + name);
        Settings.set(P + "dynamic.router.envs", null);
        base = Providers.export(zookeeper, name -> "base " + name);
        reference = Providers.reference(zookeeper);
        // check=false lets get() return a proxy even if no provider is listed yet.
        reference.setCheck(false);
        greeting = reference.get();
        // Polls the providers node up to 100 times at 50 ms intervals (about 5 s) until both
        // providers are listed. The loop simply ends after the last try.
        for (int i = 0; i < 100 && zk.getChildren().forPath("/dubbo/" + SERVICE + "/providers").size() < 2; i++) {
            Thread.sleep(50);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        reference.destroy();
        gray.unexport();
        base.unexport();
        zk.close();
        zookeeper.close();
    }

    @Test
    public void providersAreMarkedWithTheirEnvs() throws Exception {
        String grayUrl = null;
        for (String node : zk.getChildren().forPath("/dubbo/" + SERVICE + "/providers")) {
            // Child node names are URL-encoded provider URLs, so they are decoded before parsing.
            URL url = URL.valueOf(URLDecoder.decode(node, "UTF-8"));
            assertEquals("greeting-app", url.getParameter("__micro.service.app.id__"));
            // A URL carrying the env parameter is taken as the gray one. If several carry it, the
            // last one seen is kept.
            if (url.getParameter("__micro.service.env__") != null) {
                grayUrl = url.toFullString();
            }
        }
        // The env value is JSON containing "tag":"gray". The message shows the URL that was found,
        // or "null" if none was.
        assertTrue(String.valueOf(grayUrl), grayUrl != null && grayUrl.contains("\"tag\":\"gray\""));
    }

    @Test
    public void argumentRulesAndPercentDrawsPickTheGrayProvider() {
        // Canary rule keyed by app id. For sayHello(String), argument 0 matching the list [vip,
        // boss] triggers the gray tag by content, with carryData set.
        String rule = "{\"greeting-app\":[{\"appId\":\"greeting-app\",\"tags\":[\"gray\"],\"serviceName\":\"" + SERVICE + "\","
                + "\"methodName\":\"sayHello\",\"paramTypes\":[\"java.lang.String\"],\"condition\":\"AND\",\"triggerPolicy\":\"content\","
                + "\"carryData\":true,\"argumentItems\":[{\"index\":0,\"operator\":\"list\",\"nameList\":[\"vip\",\"boss\"]}]}]}";
        Settings.set(P + "canary.dubbo.rules", rule);
        try {
            // Each call runs in its own trace, so the tag chosen for it can be read back from that
            // trace id's baggage.
            Trace trace = Agent.getTraceContext().newTraceObject();
            try {
                assertEquals("gray vip", greeting.sayHello("vip"));
                // The chosen tag travels in the baggage item __microservice_tag__, which must
                // mention gray.
                assertTrue(trace.getTraceId().baggageItems().toString(),
                        trace.getTraceId().baggageItems().get("__microservice_tag__").contains("gray"));
            } finally {
                trace.close();
            }
            trace = Agent.getTraceContext().newTraceObject();
            try {
                for (int i = 0; i < 5; i++) {
                    // joe is not in the name list, so five calls in a fresh trace must all reach
                    // the base provider. Repeating the call rules out a lucky pick between the two
                    // providers.
                    assertEquals("base joe", greeting.sayHello("joe"));
                }
            } finally {
                trace.close();
            }
            // The same rule, switched to percent triggering with rate 100 in place of the list
            // operator, so any argument, here joe, is drawn gray.
            Settings.set(P + "canary.dubbo.rules", rule.replace("content", "percent").replace("\"operator\":\"list\"", "\"rate\":100"));
            trace = Agent.getTraceContext().newTraceObject();
            try {
                assertEquals("gray joe", greeting.sayHello("joe"));
            } finally {
                trace.close();
            }
            // several items: the drawn item names the tag, not the rule's own tags
            Settings.set(P + "canary.dubbo.rules", rule.replace("content", "percent").replace("[\"gray\"]", "[\"blue\"]").replace(
                    "{\"index\":0,\"operator\":\"list\",\"nameList\":[\"vip\",\"boss\"]}",
                    "{\"rate\":100,\"operator\":\"gray\"},{\"rate\":0,\"operator\":\"blue\"}"));
            // The rule's tags are now blue, while the items give gray a rate of 100 and blue a
            // rate of 0. A gray reply plus gray baggage therefore show that the tag came from the
            // drawn item.
            trace = Agent.getTraceContext().newTraceObject();
            try {
                assertEquals("gray joe", greeting.sayHello("joe"));
                assertTrue(trace.getTraceId().baggageItems().toString(),
                        trace.getTraceId().baggageItems().get("__microservice_tag__").contains("gray"));
            } finally {
                trace.close();
            }
        } finally {
            // Reset in finally so that later tests see no canary rule.
            Settings.set(P + "canary.dubbo.rules", null);
        }
    }

    @Test
    public void callsFollowTheirTagOrThisNodesEnv() {
        for (int i = 0; i < 5; i++) {
            // Dubbo 2.7 clears RpcContext attachments after each invocation, so the tag is set
            // again before every call.
            RpcContext.getContext().setAttachment("__microservice_tag__", "[{\"name\":\"gray\",\"priority\":0}]");
            assertEquals("gray t" + i, greeting.sayHello("t" + i));
        }
        // With no tag attached, setting this node's envs to gray must send every call to the gray
        // provider.
        Settings.set(P + "dynamic.router.envs", "gray");
        try {
            for (int i = 0; i < 5; i++) {
                assertEquals("gray e" + i, greeting.sayHello("e" + i));
            }
        } finally {
            Settings.set(P + "dynamic.router.envs", null);
        }
    }

    @Test
    public void responsesAreMockedByRule() {
        // Mock rule for sayHello with empty version and group, operation return+json and a force
        // condition, so the reply is the configured value "mocked".
        Settings.set(P + "mock.rules", "[{\"dubboMockItems\":[{\"serviceName\":\"" + SERVICE + "\",\"version\":\"\",\"group\":\"\","
                + "\"methodName\":\"sayHello\",\"oper\":\"return+json\",\"value\":\"mocked\",\"executeCondition\":\"force\"}]}]");
        try {
            assertEquals("mocked", greeting.sayHello("anyone"));
        } finally {
            Settings.set(P + "mock.rules", null);
        }
        // Once the rule is reset, a real provider answers again, either gray or base, so only the
        // suffix is checked.
        assertTrue(greeting.sayHello("anyone").endsWith(" anyone"));
    }
}
