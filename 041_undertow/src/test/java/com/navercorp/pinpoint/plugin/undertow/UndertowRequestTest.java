/*
 * One servlet is deployed under "/app" and mapped to every path on Undertow, which listens on a
 * free loopback port. For POST it answers with the parameter and cookie maps that
 * UndertowRequestUtils builds from the exchange and from the servlet request, plus header "h". For
 * other methods it answers with what the tracepoint adapter reads, whether a tracepoint matches,
 * and the list-valued parameter map. Tests compare the response text.
 */
package com.navercorp.pinpoint.plugin.undertow;

import com.alibaba.middleware.tracing.tracepoint.HTTPTracepoint;
import com.navercorp.pinpoint.bootstrap.config.DefaultProfilerConfig;
import com.navercorp.pinpoint.plugin.undertow.pvtracing.UndertowHttpAdapter;
import com.navercorp.pinpoint.plugin.undertow.pvtracing.UndertowTracepointBeanFilter;
import com.navercorp.pinpoint.plugin.undertow.util.UndertowRequestUtils;
import io.undertow.Undertow;
import io.undertow.server.HttpServerExchange;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentManager;
import io.undertow.servlet.api.InstanceHandle;
import io.undertow.servlet.handlers.ServletRequestContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;

/**
 * Undertow on 127.0.0.1 with a servlet that answers with what the helpers read of its request.
 */
public class UndertowRequestTest {

    private static Undertow server;
    private static int port;

    public static class Echo extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // requireCurrent gives the Undertow exchange behind this servlet request; it only
            // works while a request is being served.
            HttpServerExchange exchange = ServletRequestContext.requireCurrent().getExchange();
            String answer;
            if ("POST".equals(req.getMethod())) {
                // For "/app/form?a=1" with body "a=3&c=4", the query and form values of a are
                // expected in one list, query first: {a=[1, 3], c=[4]}.
                answer = new TreeMap<>(UndertowRequestUtils.getParamsInfo(exchange)) + " "
                        + UndertowRequestUtils.getCookiesInfo(exchange) + " " + UndertowRequestUtils.getCookiesInfo(req) + " "
                        + UndertowRequestUtils.getRequestHeaderMap(req).get("h");
            } else {
                // The GET branch builds a tracepoint from one property and looks it up by the
                // key's last segment, "orders".
                UndertowHttpAdapter adapter = new UndertowHttpAdapter(exchange);
                Properties settings = new Properties();
                settings.setProperty("profiler.tracepoint.http.orders", "/app/orders/**");
                HTTPTracepoint orders = UndertowTracepointBeanFilter.of(new DefaultProfilerConfig(settings)).getTargets().get("orders");
                // The adapter maps keep only the first value of each parameter (a=1), while
                // getParamsInfo(req) at the end keeps every value in a list (a=[1, 2]).
                answer = adapter.getURI() + " " + new TreeMap<>(adapter.getRequestParameters()) + " "
                        + adapter.getRequestHeaders().get("h") + " " + new TreeMap<>(adapter.getParametersFromQueryString())
                        + " " + orders.matches(adapter) + " " + new TreeMap<>(UndertowRequestUtils.getParamsInfo(req));
            }
            resp.getWriter().write(answer);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        DeploymentManager manager = Servlets.defaultContainer().addDeployment(Servlets.deployment()
                .setClassLoader(UndertowRequestTest.class.getClassLoader()).setContextPath("/app").setDeploymentName("app")
                .addServlet(Servlets.servlet("echo", Echo.class).addMapping("/*")));
        manager.deploy();
        // manager.start() returns the handler that serves the deployment, so deploy must run
        // first.
        server = Undertow.builder().addHttpListener(0, "127.0.0.1").setHandler(manager.start()).build();
        server.start();
        // Port 0 picks a free port, and the bound address can be read back only after
        // server.start().
        port = ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static String send(HttpRequest.Builder request) throws Exception {
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    static URI uri(String path) {
        return URI.create("http://127.0.0.1:" + port + path);
    }

    @Test
    public void requestIsAdaptedForTracepoints() throws Exception {
        // Percent-encoded "x%20y" comes back decoded as "x y" both in the first-value maps and in
        // the list map.
        assertEquals("/app/orders/7 {a=1, b=x y} v {a=1, b=x y} true {a=[1, 2], b=[x y]}",
                send(HttpRequest.newBuilder(uri("/app/orders/7?a=1&a=2&b=x%20y")).header("h", "v")));
    }

    @Test
    public void postedFormAndCookiesAreFlattened() throws Exception {
        // The cookie map is expected to be the same whether it is built from the exchange or from
        // the servlet request.
        assertEquals("{a=[1, 3], c=[4]} {k=w} {k=w} v", send(HttpRequest.newBuilder(uri("/app/form?a=1"))
                .header("Content-Type", "application/x-www-form-urlencoded").header("Cookie", "k=w").header("h", "v")
                .POST(HttpRequest.BodyPublishers.ofString("a=3&c=4"))));
    }
}
