/*
 * Boots an embedded Tomcat with a Spring MVC application under context path /app and checks what
 * the agent's Spring MVC weaving yields: patterns in the mapping registry, the converged RPC name
 * on request spans, the transaction-type response header, and the warm-up events started by the
 * first request from outside. Three kinds of handler are served: an annotated controller, a
 * URL-mapped handler and a router function. A filter opens a trace named by the raw request URI
 * and span polls finished traces for it, so each test requests its own URI.
 */
package com.navercorp.pinpoint.plugin.spring.web;

import com.navercorp.pinpoint.bootstrap.config.DefaultProfilerConfig;
import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.bootstrap.microservice.lossless.LosslessRuleConstants;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;
import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.RemoteIpValve;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.function.RouterFunction;
import org.springframework.web.servlet.function.RouterFunctions;
import org.springframework.web.servlet.function.ServerResponse;
import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;
import org.springframework.web.util.pattern.PathPatternParser;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A Spring MVC application in an embedded Tomcat on 127.0.0.1, woven by the stand-in agent. A filter opens the trace
 * of each request, as the server's own plug-in would.
 */
@RunWith(AgentRunner.class)
public class SpringWebMvcPluginTest {

    /**
     * Shared by all tests: started once before them and stopped after them.
     */
    private static Tomcat tomcat;
    private static int port;

    @RestController
    public static class Users {
        @GetMapping("/users/{id}")
        public String user(@PathVariable String id) {
            return "user " + id;
        }

        /** a request whose trace the application opens itself, with its own transaction type */
        @GetMapping("/late/{id}")
        public String late(@PathVariable String id) {
            // Opens the request's trace here with transaction type ORDER; the filter skips
            // /app/late/ paths, so this is the trace it later closes.
            Agent.getTraceContext().newTraceObject("ORDER", null);
            return "late " + id;
        }
    }

    @Configuration
    @EnableWebMvc
    public static class Web implements WebMvcConfigurer {
        @Override
        public void configurePathMatch(PathMatchConfigurer configurer) {
            configurer.setPatternParser(new PathPatternParser());
        }

        @Bean
        public Users users() {
            return new Users();
        }

        @Bean
        public SimpleUrlHandlerMapping files() {
            HttpRequestHandler handler = (request, response) -> response.getWriter().write("file");
            return new SimpleUrlHandlerMapping(Map.of("/files/*", handler), 0);
        }

        @Bean
        public RouterFunction<ServerResponse> pages() {
            // A functional route; its converged name keeps the context path, as the routing test
            // asserts.
            return RouterFunctions.route().GET("/pages/{name}", request -> ServerResponse.ok().body("page")).build();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        Connector connector = new Connector();
        // Port 0 lets the system pick a free port; the real one is read from the connector after
        // start.
        connector.setPort(0);
        connector.setProperty("address", "127.0.0.1");
        tomcat.setConnector(connector);
        Context context = tomcat.addContext("/app", null);
        AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
        spring.register(Web.class);
        // Load-on-startup makes the servlet, and with it the Spring context and its mappings,
        // start with Tomcat, which the registration test relies on since it sends no request.
        Tomcat.addServlet(context, "dispatcher", new DispatcherServlet(spring)).setLoadOnStartup(1);
        context.addServletMappingDecoded("/", "dispatcher");
        Filter traced = (request, response, chain) -> {
            String uri = ((HttpServletRequest) request).getRequestURI();
            // Every other request gets a new trace named by its full URI, context path included,
            // which is the name span later looks for.
            if (!uri.startsWith("/app/late/")) {
                Agent.getTraceContext().newTraceObject().getSpanRecorder().recordRpcName(uri);
            }
            try {
                chain.doFilter(request, response);
            } finally {
                // Closes whichever trace is current, including one the controller opened, and runs
                // even when the chain throws.
                Agent.getTraceContext().currentRawTraceObject().close();
            }
        };
        FilterDef def = new FilterDef();
        def.setFilterName("traced");
        def.setFilter(traced);
        context.addFilterDef(def);
        FilterMap map = new FilterMap();
        map.setFilterName("traced");
        map.addURLPattern("/*");
        // The filter covers every path in the context, so each request is traced.
        context.addFilterMap(map);
        // X-Forwarded-For from 127.0.0.1 gives the request the client address it names
        context.getPipeline().addValve(new RemoteIpValve());
        tomcat.start();
        port = connector.getLocalPort();
    }

    @AfterClass
    public static void stop() throws LifecycleException {
        tomcat.stop();
        tomcat.destroy();
    }

    /**
     * Extra headers are given as name and value in turn; a new HttpClient is built for each call.
     */
    static HttpResponse<String> get(String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** the span of the request's trace, which the filter ends after the client has the response */
    static Frame span(String uri) throws InterruptedException {
        // Polls up to 100 times with 50 ms pauses, about five seconds, because the trace may end
        // after the client already has its response.
        for (int i = 0; i < 100; i++) {
            for (DefaultTrace trace : Agent.finishedTraces()) {
                if (uri.equals(trace.getSpan().getRpcName())) {
                    return trace.getSpan();
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no trace of " + uri);
    }

    @Test
    public void handlerAndUrlMappingsAreRegistered() {
        // The controller mapping is GET-only, so POST finds no pattern, while the URL handler
        // matches any method.
        assertEquals("/users/{id}", Agent.getTraceContext().getMappingRegistry().match("/users/42", "GET"));
        assertEquals(null, Agent.getTraceContext().getMappingRegistry().match("/users/42", "POST"));
        assertEquals("/files/*", Agent.getTraceContext().getMappingRegistry().match("/files/a", "DELETE"));
    }

    @Test
    public void requestIsNamedByItsHandlerPattern() throws Exception {
        HttpResponse<String> response = get("/app/users/42");
        assertEquals("user 42", response.body());
        assertEquals("GET /users/{id}", response.headers().firstValue(Header.HTTP_TX_TYPE.toString()).orElse(null));
        // Both the header and the span carry the method plus handler pattern, not the raw path
        // /app/users/42.
        assertEquals("GET /users/{id}", span("/app/users/42").get("convergenceRpcName"));
    }

    @Test
    public void excludedRequestKeepsItsOwnName() throws Exception {
        // Changes the live config for this test only; the finally block removes the key and
        // updates again so later requests see no exclusion.
        DefaultProfilerConfig config = (DefaultProfilerConfig) Agent.getTraceContext().getProfilerConfig();
        Properties settings = new Properties();
        settings.putAll(config.getProperties());
        settings.setProperty("profiler.spring.url.converge.exclude", "/app/users/9");
        config.update(settings);
        try {
            assertEquals("user 9", get("/app/users/9").body());
            // With its URI excluded, the span keeps no converged name.
            assertNull(span("/app/users/9").get("convergenceRpcName"));
        } finally {
            settings.remove("profiler.spring.url.converge.exclude");
            config.update(settings);
        }
    }

    @Test
    public void responseBodyCarriesTheTransactionType() throws Exception {
        HttpResponse<String> response = get("/app/late/7");
        assertEquals("late 7", response.body());
        // The header carries the ORDER type the controller gave its trace, not a method and
        // pattern.
        assertEquals("ORDER", response.headers().firstValue(Header.HTTP_TX_TYPE.toString()).orElse(null));
    }

    @Test
    public void firstOutsideRequestStartsTheWarmUp() throws Exception {
        Path events = Paths.get(System.getProperty("profiler.micro.service.event.out"));
        // Removes any events file left from before so the lines read below come from this test.
        Files.deleteIfExists(events);
        get("/app/users/1");
        assertNull(LosslessRuleConstants.startWarmupTime);
        // the IPv6 loopback: still this machine, but not one of the local addresses the warm-up skips
        get("/app/users/2", "X-Forwarded-For", "0:0:0:0:0:0:0:1");
        assertNotNull(LosslessRuleConstants.startWarmupTime);
        // Waits up to about five seconds for the end event to be written to the file.
        for (int i = 0; i < 100 && !(Files.exists(events) && Files.readString(events).contains("Warmup_End")); i++) {
            Thread.sleep(50);
        }
        String lines = Files.readString(events);
        assertTrue(lines, lines.contains("SPRING_CLOUD\tACTIVE_TRACE_Warmup_Start") && lines.contains("SPRING_CLOUD\tACTIVE_TRACE_Warmup_End"));
    }

    @Test
    public void routedRequestConvergesToContextPathAndPattern() throws Exception {
        assertEquals("page", get("/app/pages/a").body());
        // Unlike the controller case, the converged name here is the path with the context path
        // and no HTTP method.
        assertEquals("/app/pages/{name}", span("/app/pages/a").get("convergenceRpcName"));
    }
}
