package com.navercorp.pinpoint.plugin.jetty;

import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import static org.junit.Assert.assertEquals;

/**
 * What the tests of both Jetty lines share: a free port on 127.0.0.1, a client, the finished server spans.
 */
final class JettyTestSupport {

    private JettyTestSupport() {
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static HttpResponse<String> get(int port, String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** sends the request; its response carries the status and transaction type, its server span the status */
    static Frame assertServerSpan(int port, String path, int status) throws Exception {
        HttpResponse<String> response = get(port, path);
        assertEquals(status, response.statusCode());
        assertEquals(path, response.headers().firstValue(Header.HTTP_TX_TYPE.toString()).orElse(null));
        Frame span = span(path, 5000);
        assertEquals(JettyConstants.JETTY, span.getServiceType());
        assertEquals(status, span.getAttributes().get(AnnotationKey.HTTP_STATUS_CODE.getName()));
        return span;
    }

    /** the span of the request's trace, or null when none finished in time */
    static Frame span(String uri, long waitMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMillis;
        do {
            for (DefaultTrace trace : Agent.finishedTraces()) {
                if (uri.equals(trace.getSpan().getRpcName())) {
                    return trace.getSpan();
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
