/*
 * Adapts an HttpServletRequest to the tracing HttpAdapter interface. Each query is answered by
 * passing the stored request to the matching RequestUtils helper. Nothing is cached, so every call
 * reads the request again.
 */
package com.navercorp.pinpoint.plugin.tomcat.pvtracing;

import com.alibaba.middleware.tracing.adapter.HttpAdapter;
import com.navercorp.pinpoint.plugin.tomcat.util.RequestUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class TomcatHttpAdapter implements HttpAdapter {

    /**
     * Set once in the constructor and read by each of the four getters.
     */
    private HttpServletRequest request;

    public TomcatHttpAdapter(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public String getURI() {
        return RequestUtils.getURI(request);
    }

    @Override
    public Map<String, String> getRequestParameters() {
        return RequestUtils.getRequestParameterMap(request);
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return RequestUtils.getRequestHeaderMap(request);
    }

    @Override
    public Map<String, String> getParametersFromQueryString() {
        return RequestUtils.getQueryStringMap(request);
    }

}
