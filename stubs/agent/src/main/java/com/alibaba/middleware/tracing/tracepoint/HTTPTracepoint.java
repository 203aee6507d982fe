/*
 * Stand-in of the vendor tracing library the host agent carries (stubs/agent; not on Maven Central): an HTTP tracepoint,
 * the requests whose URI matches an Ant-style pattern (ProfilerConfig.getHttpTracePoints()).
 */
package com.alibaba.middleware.tracing.tracepoint;

import com.alibaba.middleware.tracing.adapter.HttpAdapter;
import com.navercorp.pinpoint.bootstrap.util.spring.AntPathMatcher;

public class HTTPTracepoint {

    private static final AntPathMatcher MATCHER = new AntPathMatcher();

    private final String uriPattern;

    public HTTPTracepoint(String uriPattern) {
        this.uriPattern = uriPattern;
    }

    public boolean matches(HttpAdapter request) {
        return request.getURI() != null && MATCHER.match(uriPattern, request.getURI());
    }
}
