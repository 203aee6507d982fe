package com.navercorp.pinpoint.plugin.httpclient4;

/**
 * Host and port of the request being executed, attached to the interceptor scope's current
 * invocation so that Http4Request can report them.
 */
public class HttpCallContext {
    private final String host;
    private final int port;

    public HttpCallContext(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
