/*
 * Adapts the generic response-finish interceptor to Tomcat's coyote Response by overriding three
 * hooks: writing a header, reading the status code and reading one header by name. Each hook casts
 * the intercepted target to that Response, so the interceptor must only wrap methods whose target
 * is a coyote Response. The method arguments are ignored by all three hooks.
 */
package com.navercorp.pinpoint.plugin.tomcat.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.http.ResponseFinishInterceptor;

import org.apache.coyote.Response;
import org.apache.tomcat.util.http.MimeHeaders;

public class TomcatResponseFinishInterceptor extends ResponseFinishInterceptor {
    /**
     * Instantiates a new tomcat response finish interceptor.
     *
     * @param traceContext the trace context
     * @param descriptor   the method descriptor
     */
    public TomcatResponseFinishInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        super(traceContext, descriptor);
    }

    @Override
    protected void setHeader(Object target, Object[] args, String name, String value) {
        // A target that is not a coyote Response makes this cast throw ClassCastException.
        Response response = (Response) target;
        response.setHeader(name, value);
    }

    @Override
    protected int getStatus(Object target, Object[] args) {
        Response response = (Response) target;
        return response.getStatus();
    }

    @Override
    protected String getHeader(Object target, Object[] args, String name) {
        Response response = (Response) target;
        // Headers are looked up in the response's MimeHeaders collection rather than through a
        // getter on the response itself.
        MimeHeaders mimeHeaders = response.getMimeHeaders();
        return mimeHeaders.getHeader(name);
    }

}
