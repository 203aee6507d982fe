/*
 * Installs a REST canary rule through Settings that matches when the "user" parameter is in the
 * list ["vip"]. For each user, matchResult opens a fresh trace, calls RibbonRoutingFilter.forward
 * by reflection, and reads the match result from the trace baggage. "vip" is expected to match and
 * "joe" not. The rule is cleared in finally, so later tests run without it.
 */
package com.navercorp.pinpoint.plugin.micro.service.zuul1;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.plugin.micro.service.Settings;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.cloud.netflix.zuul.filters.route.RibbonCommandContext;
import org.springframework.cloud.netflix.zuul.filters.route.RibbonCommandFactory;
import org.springframework.cloud.netflix.zuul.filters.route.RibbonRoutingFilter;
import org.springframework.util.LinkedMultiValueMap;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;

/**
 * Zuul 1 (Spring Cloud Netflix 1.4) matches a routed request against the HTTP gray rules under the stand-in agent and
 * passes the match result on in the trace baggage. Runs in its own surefire execution, without the 2.2 Zuul classes.
 */
@RunWith(AgentRunner.class)
public class Zuul1GrayMatchTest {

    /**
     * Prefix shared by the property keys set here.
     */
    private static final String P = "profiler.micro.service.";

    private static String matchResult(String user) throws Exception {
        // A new trace per call, closed in finally, so the baggage read belongs to this call alone.
        Trace trace = Agent.getTraceContext().newTraceObject();
        try {
            LinkedMultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
            params.add("user", user);
            // Service "orders", GET /orders, with empty headers, only the "user" parameter, and no
            // body.
            RibbonCommandContext context = new RibbonCommandContext("orders", "GET", "/orders", false,
                    new LinkedMultiValueMap<String, String>(), params, null);
            // Built with a null RibbonCommandFactory, so forward fails after the routing decision
            // has been made.
            Object zuul = RibbonRoutingFilter.class.getConstructor(RibbonCommandFactory.class).newInstance((Object) null);
            // forward is not public, so it is fetched as a declared method and made accessible.
            Method forward = RibbonRoutingFilter.class.getDeclaredMethod("forward", RibbonCommandContext.class);
            forward.setAccessible(true);
            try {
                forward.invoke(zuul, context);
            } catch (Exception expected) {
                // no command factory here: only the routing decision is looked at
            }
            // Null when no result was stored for this trace.
            return trace.getTraceId().baggageItems().get("__microservice_match_result__");
        } finally {
            trace.close();
        }
    }

    @Test
    public void theMatchResultIsPassedOnInTheBaggage() throws Exception {
        Settings.set(P + "canary.rest.rules", "{\"orders-app\":[{\"appId\":\"orders-app\",\"tags\":[\"gray\"],\"path\":\"/orders\","
                + "\"condition\":\"AND\",\"triggerPolicy\":\"content\",\"restItems\":[{\"type\":\"param\",\"name\":\"user\","
                + "\"operator\":\"list\",\"nameList\":[\"vip\"]}]}]}");
        try {
            // One entry per matching app rule: the rule's tag list, the matched flag, carryData,
            // and priority 0.
            assertEquals("[{\"appId\":\"orders-app\",\"tag\":[\"gray\"],\"matched\":true,\"carryData\":true,\"priority\":0}]", matchResult("vip"));
            assertEquals("[{\"appId\":\"orders-app\",\"tag\":[\"gray\"],\"matched\":false,\"carryData\":true,\"priority\":0}]", matchResult("joe"));
        } finally {
            // Setting null removes the rule.
            Settings.set(P + "canary.rest.rules", null);
        }
    }
}
