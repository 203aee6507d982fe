/*
 * One embedded Tomcat serves the whole class on a free loopback port, with context "/app", four
 * servlets and a filter mapped to every path. The filter opens a trace named after the request URI
 * and closes it once the chain returns. Each test sends a real request with the JDK client, then
 * checks the response and, through trace(uri), the finished trace whose rpc name is that URI. The
 * checks cover mapping registration at startup, the status and transaction type set on a committed
 * response, wrapped non-blocking listeners, and what the tracepoint adapter reads of a request.
 */
package com.navercorp.pinpoint.plugin.tomcat;

import com.alibaba.middleware.tracing.tracepoint.HTTPTracepoint;
import com.navercorp.pinpoint.bootstrap.config.DefaultProfilerConfig;
import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.plugin.tomcat.async.TraceReadListener;
import com.navercorp.pinpoint.plugin.tomcat.async.TraceWriteListener;
import com.navercorp.pinpoint.plugin.tomcat.pvtracing.TomcatHttpAdapter;
import com.navercorp.pinpoint.plugin.tomcat.pvtracing.TracepointBeanFilter;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;
import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import javax.servlet.AsyncContext;
import javax.servlet.Filter;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;

/**
 * An embedded Tomcat on 127.0.0.1, woven by the stand-in agent. A filter opens the trace of each request, as the
 * server's own request plug-in would, with the transaction type "PAY".
 */
@RunWith(AgentRunner.class)
public class TomcatPluginTest {

    /**
     * Static and shared by all tests; start fills both fields before any test runs.
     */
    private static Tomcat tomcat;
    private static int port;

    /**
     * flushBuffer commits the response inside doGet, so the commit happens while the filter's
     * trace is still open and can carry status 201.
     */
    static class Plain extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setStatus(201);
            resp.getWriter().write("x");
            resp.flushBuffer();
        }
    }

    /** echoes the body it reads without blocking; says whether its listener ran wrapped */
    static class Echo extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // startAsync keeps the request open after doPost returns, so the listener must end it
            // with complete().
            AsyncContext async = req.startAsync();
            ServletInputStream in = req.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // setReadListener runs inside doPost, before the filter closes the trace, so its event
            // is recorded in the trace that listenerEvents inspects.
            in.setReadListener(new ReadListener() {
                @Override
                public void onDataAvailable() throws IOException {
                    byte[] buffer = new byte[256];
                    // Non-blocking reads must check isReady first. The loop stops when no more
                    // data is ready, and the container then calls onDataAvailable again, or when
                    // the body is finished.
                    while (in.isReady() && !in.isFinished()) {
                        int n = in.read(buffer);
                        // read can return -1 at the end of the body, so only positive counts are
                        // appended.
                        if (n > 0) {
                            body.write(buffer, 0, n);
                        }
                    }
                }

                @Override
                public void onAllDataRead() throws IOException {
                    // calledBy runs inside the callback, so it sees the wrapper's frame only if
                    // the listener passed to setReadListener was replaced.
                    resp.getWriter().write(body + " read wrapped " + calledBy(TraceReadListener.class));
                    // Without complete() the async request stays open and the client gets no
                    // response until the async timeout.
                    async.complete();
                }

                @Override
                public void onError(Throwable t) {
                }
            });
        }
    }

    /** writes without blocking; says whether its listener ran wrapped */
    static class Stream extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Async here for the same reason as in Echo: the write listener sends the body after
            // doGet returns.
            AsyncContext async = req.startAsync();
            ServletOutputStream out = resp.getOutputStream();
            out.setWriteListener(new WriteListener() {
                @Override
                public void onWritePossible() throws IOException {
                    // The body is written in one call and the request is then completed, so it
                    // does not depend on onWritePossible running more than once.
                    out.write(("write wrapped " + calledBy(TraceWriteListener.class)).getBytes(StandardCharsets.UTF_8));
                    async.complete();
                }

                @Override
                public void onError(Throwable t) {
                }
            });
        }
    }

    /** answers with what the tracepoint adapter reads of the request */
    static class Adapted extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // The tracepoint is built from a single property whose key ends in "orders", and it is
            // then looked up under that same name; renaming one means renaming the other.
            TomcatHttpAdapter adapter = new TomcatHttpAdapter(req);
            Properties settings = new Properties();
            settings.setProperty("profiler.tracepoint.http.orders", "/app/orders/**");
            HTTPTracepoint orders = TracepointBeanFilter.of(new DefaultProfilerConfig(settings)).getTargets().get("orders");
            // Copying the maps into TreeMaps sorts their keys, which makes the printed text stable
            // enough to compare.
            resp.getWriter().write(adapter.getURI() + " " + new TreeMap<>(adapter.getRequestParameters()) + " "
                    + adapter.getRequestHeaders().get("h") + " " + new TreeMap<>(adapter.getParametersFromQueryString())
                    + " " + orders.matches(adapter));
        }
    }

    /**
     * A new Throwable captures the current stack; the match is by exact class name, so frames of a
     * subclass of type do not count.
     */
    static boolean calledBy(Class<?> type) {
        return Arrays.stream(new Throwable().getStackTrace()).anyMatch(e -> e.getClassName().equals(type.getName()));
    }

    @BeforeClass
    public static void start() throws Exception {
        tomcat = new Tomcat();
        // A fresh temporary base directory on each run keeps work files of earlier runs from being
        // reused.
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        Connector connector = new Connector();
        // Port 0 asks for a free port; the real port can be read only after tomcat.start().
        connector.setPort(0);
        connector.setProperty("address", "127.0.0.1");
        tomcat.setConnector(connector);
        // A null docBase means the context serves no static files. The context path "/app" is what
        // the registry puts in front of each servlet mapping.
        Context context = tomcat.addContext("/app", null);
        Tomcat.addServlet(context, "plain", new Plain());
        context.addServletMappingDecoded("/x/*", "plain");
        Wrapper echo = Tomcat.addServlet(context, "echo", new Echo());
        // startAsync throws IllegalStateException unless the servlet allows async, and the filter
        // must allow it as well, which is why the filter definition sets async support too.
        echo.setAsyncSupported(true);
        context.addServletMappingDecoded("/echo", "echo");
        Wrapper stream = Tomcat.addServlet(context, "stream", new Stream());
        stream.setAsyncSupported(true);
        context.addServletMappingDecoded("/stream", "stream");
        Tomcat.addServlet(context, "adapted", new Adapted());
        context.addServletMappingDecoded("/orders/*", "adapted");
        // getRequestURI leaves out the query string, so a request to "/app/orders/7?a=1" is traced
        // under the rpc name "/app/orders/7".
        Filter traced = (request, response, chain) -> {
            Agent.getTraceContext().newTraceObject("PAY", null).getSpanRecorder()
                    .recordRpcName(((HttpServletRequest) request).getRequestURI());
            try {
                chain.doFilter(request, response);
            } finally {
                // Closes the trace bound to the current thread in finally, so a servlet that
                // throws still ends its trace; this relies on the chain running on the thread that
                // opened it.
                Agent.getTraceContext().currentRawTraceObject().close();
            }
        };
        FilterDef def = new FilterDef();
        def.setFilterName("traced");
        def.setFilter(traced);
        def.setAsyncSupported("true");
        context.addFilterDef(def);
        FilterMap map = new FilterMap();
        map.setFilterName("traced");
        map.addURLPattern("/*");
        context.addFilterMap(map);
        tomcat.start();
        // Read after start, when the connector is bound.
        port = connector.getLocalPort();
    }

    @AfterClass
    public static void stop() throws LifecycleException {
        tomcat.stop();
        tomcat.destroy();
    }

    static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static URI uri(String path) {
        return URI.create("http://127.0.0.1:" + port + path);
    }

    /** the trace the filter opened for the URI; it ends after the client has the response */
    static DefaultTrace trace(String uri) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (about 5 s), because the trace finishes after the
        // client already has the response; it returns the first trace with a matching rpc name in
        // the order finishedTraces() gives.
        for (int i = 0; i < 100; i++) {
            for (DefaultTrace trace : Agent.finishedTraces()) {
                if (uri.equals(trace.getSpan().getRpcName())) {
                    return trace;
                }
            }
            Thread.sleep(50);
        }
        // Failing with the URI makes a missing trace show clearly in the test output.
        throw new AssertionError("no trace of " + uri);
    }

    @Test
    public void servletMappingsAreRegisteredWithTheContextPath() {
        assertEquals("/app/x/*", Agent.getTraceContext().getMappingRegistry().match("/app/x/1", "GET"));
    }

    @Test
    public void committedResponseCarriesStatusAndTransactionType() throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder(uri("/app/x/1")));
        assertEquals(201, response.statusCode());
        // The transaction type header carries "PAY", the type the filter gave the trace.
        assertEquals("PAY", response.headers().firstValue(Header.HTTP_TX_TYPE.toString()).orElse(null));
        // The same status 201 must also be recorded on the span, which the commit hook reads from
        // the response.
        assertEquals(201, trace("/app/x/1").getSpan().getAttributes().get(AnnotationKey.HTTP_STATUS_CODE.getName()));
    }

    @Test
    public void nonBlockingListenersAreWrapped() throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder(uri("/app/echo")).POST(HttpRequest.BodyPublishers.ofString("hello")));
        // "hello" is the echoed body, and "true" shows that the read callbacks ran beneath
        // TraceReadListener.
        assertEquals("hello read wrapped true", response.body());
        assertEquals("write wrapped true", send(HttpRequest.newBuilder(uri("/app/stream"))).body());
        // Only TOMCAT_METHOD events are counted, and List.of equality checks both order and count:
        // exactly one setter event per request.
        assertEquals(List.of("setReadListener"), listenerEvents("/app/echo"));
        assertEquals(List.of("setWriteListener"), listenerEvents("/app/stream"));
    }

    @Test
    public void requestIsAdaptedForTracepoints() throws Exception {
        // The query repeats a and percent-encodes a space in b, and header h is "v".
        HttpResponse<String> response = send(HttpRequest.newBuilder(uri("/app/orders/7?a=1&a=2&b=x%20y")).header("h", "v"));
        assertEquals("/app/orders/7 {a=1, b=x y} v {a=1, b=x y} true", response.body());
    }

    static List<String> listenerEvents(String uri) throws InterruptedException {
        List<String> apis = new ArrayList<>();
        for (Frame event : trace(uri).getSpanEvents()) {
            // == compares references, so this picks out events recorded with this exact constant
            // instance.
            if (event.getServiceType() == TomcatConstants.TOMCAT_METHOD) {
                apis.add(event.getApi().getMethodName());
            }
        }
        return apis;
    }
}
