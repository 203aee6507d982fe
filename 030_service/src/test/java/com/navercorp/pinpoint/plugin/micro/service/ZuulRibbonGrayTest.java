/*
 * Builds two Nacos server entries for orders-app, one whose env metadata carries the tag gray and
 * one with no env, puts both in a Ribbon balancer, and sets a gray rule on the x-user header. Each
 * route call opens a trace and invokes RibbonRoutingFilter's private forward by reflection. The
 * command factory throws, so only the routing step before the command runs. route then checks the
 * match-result baggage and picks servers while that trace is still open. The rule and the trace
 * setting are written once before the tests and cleared after them.
 */
package com.navercorp.pinpoint.plugin.micro.service;

import com.alibaba.cloud.nacos.ribbon.NacosServer;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.cloud.netflix.ribbon.support.RibbonCommandContext;
import org.springframework.cloud.netflix.zuul.filters.ProxyRequestHelper;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;
import org.springframework.cloud.netflix.zuul.filters.route.RibbonRoutingFilter;
import org.springframework.util.LinkedMultiValueMap;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Zuul 2 (Spring Cloud Netflix 2.2) matches a routed request against the HTTP gray rules under the stand-in agent and
 * passes the result on in the trace baggage; the Ribbon balancer then picks, request by request, among the providers the
 * result routes to: the gray one for a matching request, the untagged one otherwise.
 */
@RunWith(AgentRunner.class)
public class ZuulRibbonGrayTest {

    private static final String P = "profiler.micro.service.";
    /**
     * Only GRAY carries env metadata. Neither port is ever contacted, because only chooseServer
     * looks at these entries.
     */
    private static final Server GRAY = server(1, "[{\"tag\":\"gray\",\"priority\":0,\"desc\":\"gray\",\"type\":\"tag\"}]");
    private static final Server BASE = server(2, null);
    private static BaseLoadBalancer balancer;

    @BeforeClass
    public static void rules() {
        balancer = new BaseLoadBalancer();
        balancer.addServers(Arrays.asList(GRAY, BASE));
        Settings.set(P + "tag.trace.enable", "false");
        // The rule is keyed by orders-app, has a single header item on x-user, and uses the list
        // operator with nameList [vip].
        Settings.set(P + "canary.rest.rules", "{\"orders-app\":[{\"appId\":\"orders-app\",\"tags\":[\"gray\"],\"path\":\"/orders\","
                + "\"condition\":\"AND\",\"triggerPolicy\":\"content\",\"restItems\":[{\"type\":\"header\",\"name\":\"x-user\","
                + "\"operator\":\"list\",\"nameList\":[\"vip\"]}]}]}");
    }

    @AfterClass
    public static void clear() {
        Settings.set(P + "tag.trace.enable", null);
        Settings.set(P + "canary.rest.rules", null);
    }

    private static Server server(int n, String env) {
        Instance instance = new Instance();
        instance.setIp("127.0.0.1");
        // Gives 8081 for GRAY and 8082 for BASE, so the two entries differ.
        instance.setPort(8080 + n);
        Map<String, String> metadata = new HashMap<String, String>();
        // Both entries carry the app id orders-app, the key the rule is stored under.
        metadata.put("__micro.service.app.id__", "orders-app");
        if (env != null) {
            metadata.put("__micro.service.env__", env);
        }
        instance.setMetadata(metadata);
        return new NacosServer(instance);
    }

    private static Set<Server> route(String user) throws Exception {
        Trace trace = Agent.getTraceContext().newTraceObject();
        try {
            LinkedMultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
            headers.add("x-user", user);
            // Service id orders, method GET and URI /orders; the path matches the rule's path, and
            // x-user is the header the rule's item reads.
            RibbonCommandContext context = new RibbonCommandContext("orders", "GET", "/orders", false, headers,
                    new LinkedMultiValueMap<String, String>(), null, Collections.emptyList(), null, null);
            // The factory throws when the command would be built, ending forward after the routing
            // decision; the catch below swallows that.
            RibbonRoutingFilter zuul = new RibbonRoutingFilter(new ProxyRequestHelper(new ZuulProperties()), ctx -> {
                throw new IllegalStateException("the test stops before the command");
            }, Collections.emptyList());
            // forward is not public, so it is opened with setAccessible.
            Method forward = RibbonRoutingFilter.class.getDeclaredMethod("forward", RibbonCommandContext.class);
            forward.setAccessible(true);
            try {
                forward.invoke(zuul, context);
            } catch (Exception expected) {
                // no command runs here: only the routing decision is looked at
            }
            // The message shows all the baggage if the match result does not name orders-app.
            assertTrue(trace.getTraceId().baggageItems().toString(),
                    trace.getTraceId().baggageItems().get("__microservice_match_result__").contains("orders-app"));
            Set<Server> picked = new HashSet<Server>();
            // Four picks from a round-robin over two servers would hit both if nothing filtered
            // them, so a one-element set shows the filtering.
            for (int i = 0; i < 4; i++) {
                picked.add(balancer.chooseServer("default"));
            }
            return picked;
        } finally {
            // Closing the trace in finally makes the next route call start with fresh baggage.
            trace.close();
        }
    }

    @Test
    public void matchingRequestsGoToTheGrayProviderOthersToTheBaseOne() throws Exception {
        // vip goes to GRAY, joe goes to BASE, and vip again goes to GRAY, so the choice is made
        // per request rather than kept from the earlier call.
        assertEquals(Collections.singleton(GRAY), route("vip"));
        assertEquals(Collections.singleton(BASE), route("joe"));
        assertEquals(Collections.singleton(GRAY), route("vip"));
    }
}
