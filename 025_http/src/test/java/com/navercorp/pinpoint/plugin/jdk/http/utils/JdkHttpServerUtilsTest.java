/*
 * Checks JdkHttpExchangeWraper against a live JDK HTTP server, and checks that HttpServerConfig's
 * exclude filter follows configuration updates. The handler wraps the exchange and reads the
 * cookies while the exchange is still open. The atomic references carry the results out of the
 * server thread so they can be asserted after the server stops.
 */
package com.navercorp.pinpoint.plugin.jdk.http.utils;

import com.navercorp.pinpoint.bootstrap.config.DefaultProfilerConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class JdkHttpServerUtilsTest {

    @Test
    public void cookiesAndHeadersAreReadFromTheExchange() throws Exception {
        AtomicReference<JdkHttpExchangeWraper> seen = new AtomicReference<>();
        AtomicReference<Map<String, String>> cookies = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            JdkHttpExchangeWraper request = new JdkHttpExchangeWraper(exchange);
            cookies.set(request.getCookiesInfo());
            seen.set(request);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/orders/5?sort=asc").openConnection();
            // sid appears twice, so the later value xyz is expected to win; theme has a single
            // value.
            connection.setRequestProperty("Cookie", "sid=abc; theme=dark; sid=xyz");
            connection.setRequestProperty("X-Shop", "north");
            assertEquals(204, connection.getResponseCode());
        } finally {
            server.stop(0);
        }
        // The JDK server stores header names with only the first letter upper case, so X-Shop is
        // looked up as X-shop.
        assertEquals("north", seen.get().getHeadersMap().get("X-shop"));
        assertEquals("xyz", cookies.get().get("sid"));
        assertEquals("dark", cookies.get().get("theme"));
        // A missing header gives an empty enumeration, not null.
        assertFalse(seen.get().getHeaders("X-Absent").hasMoreElements());
    }

    @Test
    public void excludeUrlFilterFollowsTheSettings() {
        Properties settings = new Properties();
        settings.setProperty("profiler.defined.excludeurl", "/health,/static/**");
        DefaultProfilerConfig config = new DefaultProfilerConfig(settings);
        HttpServerConfig serverConfig = new HttpServerConfig(config);
        assertTrue(serverConfig.getHttpServerExcludeUrlFilter().filter("/static/css/shop.css"));
        assertFalse(serverConfig.getHttpServerExcludeUrlFilter().filter("/orders"));

        // After the update to empty settings, the same HttpServerConfig must hand out a filter
        // that no longer excludes the path, without being rebuilt.
        config.update(new Properties());
        assertFalse(serverConfig.getHttpServerExcludeUrlFilter().filter("/static/css/shop.css"));
    }
}
