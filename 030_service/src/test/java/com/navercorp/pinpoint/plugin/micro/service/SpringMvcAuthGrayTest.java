/*
 * Starts one embedded Tomcat with a Spring MVC dispatcher and a filter that wraps each request in
 * a trace, then drives it over HTTP with the JDK client. Each test writes its rule through
 * Settings before sending requests and clears it in finally, so a rule never leaks into the next
 * test. The auth test checks the status code for two caller app ids. The gray tests read back the
 * tag baggage, which the /orders handler returns as its body; the body "null" means no tag was
 * set.
 */
package com.navercorp.pinpoint.plugin.micro.service;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

import javax.servlet.Filter;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * A Spring MVC application on embedded Tomcat (127.0.0.1) under the stand-in agent: service auth refuses a caller the
 * rule does not allow and lets an allowed one pass; a request body matching a gray rule tags the request's trace.
 * The filter opens one trace per request, as the agent's server plug-in would.
 */
@RunWith(AgentRunner.class)
public class SpringMvcAuthGrayTest {

    /**
     * Prefix shared by every setting key the tests write.
     */
    private static final String P = "profiler.micro.service.";
    private static Tomcat tomcat;
    private static String base;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @RestController
    public static class Orders {
        @GetMapping("/hello")
        public String hello() {
            return "hi";
        }

        @PostMapping("/orders")
        public String order(@RequestBody Map<String, Object> order) {
            // Needs the current trace that the filter opened; String.valueOf turns a missing
            // baggage item into the text "null", which the gray tests compare against.
            return String.valueOf(Agent.getTraceContext().currentRawTraceObject().getTraceId().baggageItems().get("__microservice_tag__"));
        }
    }

    @Configuration
    @EnableWebMvc
    public static class WebConfig {
        /**
         * Registered as a bean so the MVC handler mapping finds the /hello and /orders routes.
         */
        @org.springframework.context.annotation.Bean
        public Orders orders() {
            return new Orders();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        tomcat = new Tomcat();
        // A temporary base directory keeps Tomcat's work files out of the working directory.
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setHostname("127.0.0.1");
        // Port 0 binds a free port; the real one is read after start.
        tomcat.setPort(0);
        // Binds the connector to the loopback address only.
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // An empty context path serves the application at the root, so the URLs are just /hello
        // and /orders.
        Context context = tomcat.addContext("", new File(".").getAbsolutePath());
        AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
        spring.register(WebConfig.class);
        // Load-on-startup 1 builds the dispatcher and its Spring context during tomcat.start
        // instead of on the first request.
        Tomcat.addServlet(context, "dispatcher", new DispatcherServlet(spring)).setLoadOnStartup(1);
        context.addServletMappingDecoded("/", "dispatcher");
        Filter traceFilter = (request, response, chain) -> {
            // Opens a trace on the request thread; closing it in finally ends the trace even when
            // the chain throws, so the next request on the same worker thread starts clean.
            Trace trace = Agent.getTraceContext().newTraceObject();
            try {
                chain.doFilter(request, response);
            } finally {
                trace.close();
            }
        };
        FilterDef def = new FilterDef();
        def.setFilterName("trace");
        def.setFilter(traceFilter);
        context.addFilterDef(def);
        FilterMap map = new FilterMap();
        map.setFilterName("trace");
        map.addURLPattern("/*");
        context.addFilterMap(map);
        tomcat.start();
        // getLocalPort is only meaningful after start, once port 0 has been bound.
        base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    /**
     * Returns a builder, not a request; send builds it.
     */
    private static HttpRequest.Builder postOrders(String json) {
        return HttpRequest.newBuilder(URI.create(base + "/orders")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json));
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void onlyAppsTheAuthRuleAllowsPass() throws Exception {
        // With black set to false, appIds acts as the allowed list for the target /hello. The app
        // id header "stranger" therefore gets 403, and "trusted-app" reaches the controller.
        Settings.set(P + "auth.sc.rule", "{\"enable\":true,\"black\":false,\"appIds\":[\"trusted-app\"],\"targets\":[\"/hello\"]}");
        try {
            HttpResponse<String> refused = send(HttpRequest.newBuilder(URI.create(base + "/hello")).header("__micro.service.app.id__", "stranger"));
            assertEquals(403, refused.statusCode());
            HttpResponse<String> passed = send(HttpRequest.newBuilder(URI.create(base + "/hello")).header("__micro.service.app.id__", "trusted-app"));
            assertEquals(200, passed.statusCode());
            assertEquals("hi", passed.body());
        } finally {
            // Cleared in finally so a failed assertion does not leave the rule in place for other
            // tests.
            Settings.set(P + "auth.sc.rule", null);
        }
    }

    @Test
    public void aRequestBodyMatchingAGrayRuleTagsTheTrace() throws Exception {
        // One AND rule on /orders with a single body item: the dotted name user.level is a path
        // into the nested JSON body, and the value vip yields the tag gray with priority 1.
        Settings.set(P + "canary.rest.rules", "{\"order-app\":[{\"appId\":\"order-app\",\"tags\":[\"gray\"],\"path\":\"/orders\","
                + "\"condition\":\"AND\",\"triggerPolicy\":\"content\",\"priority\":1,"
                + "\"restItems\":[{\"type\":\"body\",\"name\":\"user.level\",\"operator\":\"rawvalue\",\"cond\":\"==\",\"datum\":\"vip\"}]}]}");
        try {
            HttpRequest.Builder vip = postOrders("{\"user\":{\"level\":\"vip\"}}");
            // The expected baggage text holds the rule's tag name and priority.
            assertEquals("[{\"name\":\"gray\",\"priority\":1}]", send(vip).body());
            HttpRequest.Builder plain = postOrders("{\"user\":{\"level\":\"basic\"}}");
            // The value basic does not match, so no baggage item is set and the body is "null".
            assertEquals("null", send(plain).body());
        } finally {
            Settings.set(P + "canary.rest.rules", null);
        }
    }

    @Test
    public void aHeaderItemIsNotLookedUpInTheBody() throws Exception {
        // An OR rule with two items: a region header equal to north, or a body user.level equal to
        // vip.
        Settings.set(P + "canary.rest.rules", "{\"order-app\":[{\"appId\":\"order-app\",\"tags\":[\"gray\"],\"path\":\"/orders\","
                + "\"condition\":\"OR\",\"triggerPolicy\":\"content\",\"priority\":1,"
                + "\"restItems\":[{\"type\":\"header\",\"name\":\"region\",\"operator\":\"rawvalue\",\"cond\":\"==\",\"datum\":\"north\"},"
                + "{\"type\":\"body\",\"name\":\"user.level\",\"operator\":\"rawvalue\",\"cond\":\"==\",\"datum\":\"vip\"}]}]}");
        try {
            // region appears only in the body and there is no region header, while user.level is
            // basic, so neither item matches.
            HttpRequest.Builder plain = postOrders("{\"region\":\"north\",\"user\":{\"level\":\"basic\"}}");
            assertEquals("null", send(plain).body());
        } finally {
            Settings.set(P + "canary.rest.rules", null);
        }
    }
}
