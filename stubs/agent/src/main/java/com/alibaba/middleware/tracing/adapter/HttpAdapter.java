/*
 * Stand-in of the vendor tracing library the host agent carries (stubs/agent; not on Maven Central): an incoming HTTP
 * request as the tracepoints read it; each web server plug-in adapts its own request type.
 */
package com.alibaba.middleware.tracing.adapter;

import java.util.Map;

public interface HttpAdapter {

    String getURI();

    /** parameter name to its first value */
    Map<String, String> getRequestParameters();

    /** header name to its first value */
    Map<String, String> getRequestHeaders();

    /** the query string's parameters, name to first value */
    Map<String, String> getParametersFromQueryString();
}
