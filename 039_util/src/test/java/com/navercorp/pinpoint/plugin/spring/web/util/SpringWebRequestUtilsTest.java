/*
 * Each call to serve starts a Reactor Netty server on a free loopback port and sends it one
 * request with the JDK HTTP client. The server's handler answers with three parts joined by "|":
 * the value of header "h", the parameter map and the cookie map that SpringWebRequestUtils builds
 * from the request. The server is disposed after every call, and the tests compare the returned
 * text.
 */
package com.navercorp.pinpoint.plugin.spring.web.util;

import org.junit.Test;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.server.reactive.HttpHandler;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;

/**
 * A reactive server on 127.0.0.1 answers each request with the maps SpringWebRequestUtils makes of it.
 */
public class SpringWebRequestUtilsTest {

    private static String serve(String path, String... headers) throws Exception {
        HttpHandler handler = (req, resp) -> {
            // Only header "h" goes into the body, so headers the client adds on its own (host,
            // user agent) do not change the expected text.
            String body = new TreeMap<>(SpringWebRequestUtils.getHeadersInfo(req)).get("h") + "|"
                    + SpringWebRequestUtils.getParamsInfo(req) + "|" + SpringWebRequestUtils.getCookiesInfo(req);
            DataBuffer buffer = resp.bufferFactory().wrap(body.getBytes(StandardCharsets.UTF_8));
            return resp.writeWith(Mono.just(buffer));
        };
        // Port 0 lets the system pick a free port, which server.port() reads back; bindNow blocks
        // until the socket is bound.
        DisposableServer server = HttpServer.create().host("127.0.0.1").port(0)
                .handle(new ReactorHttpHandlerAdapter(handler)).bindNow();
        try {
            // headers() takes name/value pairs in turn, so ("h", "x", "Cookie", "c=v; c=w") sets
            // two headers.
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + path))
                    .headers(headers).build();
            return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        } finally {
            // Disposing in finally frees the port even when the send throws.
            server.disposeNow();
        }
    }

    @Test
    public void requestBecomesHeaderParameterAndCookieMaps() throws Exception {
        // "/p?a=1&a=2" keeps both values as a list {a=[1, 2]}, while the repeated cookie name c is
        // expected to yield only its first value, {c=v}.
        assertEquals("x|{a=[1, 2]}|{c=v}", serve("/p?a=1&a=2", "h", "x", "Cookie", "c=v; c=w"));
        // With no query and no Cookie header, both maps are expected to print as "{}" rather than
        // null.
        assertEquals("y|{}|{}", serve("/p", "h", "y"));
    }
}
