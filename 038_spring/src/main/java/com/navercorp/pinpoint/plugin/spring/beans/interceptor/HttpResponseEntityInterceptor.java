/*
 * Adapts BaseHttpIngressInterceptor to a call whose return value may be a
 * ServletServerHttpResponse. The request-side extraction hooks (source IP, request method, URL)
 * all return null, so this interceptor supplies none of those values. The only data it takes from
 * the request is a header value. Its real work is writing a header into the servlet response that
 * the returned wrapper holds, so it acts on the result of the call rather than on its arguments.
 */
package com.navercorp.pinpoint.plugin.spring.beans.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.http.BaseHttpIngressInterceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.server.ServletServerHttpResponse;

public class HttpResponseEntityInterceptor extends BaseHttpIngressInterceptor<HttpServletRequest> {

    public HttpResponseEntityInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        super(traceContext, descriptor);
    }

    @Override
    protected String getHeader(HttpServletRequest httpServletRequest, String headerName) {
        // Only this hook reads the request; the hooks below return nothing.
        return httpServletRequest.getHeader(headerName);
    }

    @Override
    protected String extractSrcIp(HttpServletRequest httpServletRequest) {
        // Null here, and in the two hooks below, means no source IP, method or URL is supplied for
        // the request.
        return null;
    }

    @Override
    protected String extractRequestMethod(HttpServletRequest httpServletRequest) {
        return null;
    }

    @Override
    protected String extractURL(HttpServletRequest httpServletRequest) {
        return null;
    }

    @Override
    public String getRequestURLFromRequest(Object target, Object[] args) {
        return null;
    }

    @Override
    public String getHttpMethodFromRequest(Object target, Object[] args) {
        return null;
    }

    @Override
    public void setHeadersInResponse(Object target, Object[] args, String headerName, String value, Object result) {
        // A null result or any other type fails isInstance, so nothing is written.
        if(ServletServerHttpResponse.class.isInstance(result)) {
            ServletServerHttpResponse servletServerHttpResponse = (ServletServerHttpResponse)result;
            HttpServletResponse response = servletServerHttpResponse.getServletResponse();
            // setHeader would replace an existing value; the check keeps any header already set by
            // the application.
            if(!response.containsHeader(headerName)) {
                response.setHeader(headerName, value);
            }
        }
    }
}
