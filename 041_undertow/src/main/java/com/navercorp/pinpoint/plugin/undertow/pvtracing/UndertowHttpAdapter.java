/*
 * Presents one Undertow exchange through the HttpAdapter interface, so tracing code can read the
 * URI, parameters, headers and query string without Undertow types. Each getter delegates to
 * UndertowRequestUtils and reads the exchange again on every call. Parameters and headers keep
 * only the first value per name.
 */
package com.navercorp.pinpoint.plugin.undertow.pvtracing;

import com.alibaba.middleware.tracing.adapter.HttpAdapter;
import com.navercorp.pinpoint.plugin.undertow.util.UndertowRequestUtils;

import io.undertow.server.HttpServerExchange;

import java.util.Map;

public class UndertowHttpAdapter implements HttpAdapter {
    private HttpServerExchange httpServerExchange;

    public UndertowHttpAdapter(HttpServerExchange httpServerExchange) {
        this.httpServerExchange = httpServerExchange;
    }

    @Override
    public String getURI() {
        return UndertowRequestUtils.getURI(httpServerExchange);
    }

    @Override
    public Map<String, String> getRequestParameters() {
        return UndertowRequestUtils.getRequestParameterMap(httpServerExchange);
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return UndertowRequestUtils.getRequestHeaderMap(httpServerExchange);
    }

    @Override
    public Map<String, String> getParametersFromQueryString() {
        return UndertowRequestUtils.getQueryStringMap(httpServerExchange);
    }
}
