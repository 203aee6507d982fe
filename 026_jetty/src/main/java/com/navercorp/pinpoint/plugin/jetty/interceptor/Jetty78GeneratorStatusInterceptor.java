/*
 * Records a response status taken from the intercepted call's first argument instead of from a
 * Response. Besides setting headers on the response, it keeps the EP header value on targets
 * implementing EPHeaderAccessor, so that Jetty78GeneratorHeaderInterceptor can later read it and
 * add it to the outgoing header fields.
 */
package com.navercorp.pinpoint.plugin.jetty.interceptor;

import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.plugin.jetty.EPHeaderAccessor;

/**
 * Takes the response status from the first argument and keeps the EPHeader value on targets
 * implementing EPHeaderAccessor.
 */

public class Jetty78GeneratorStatusInterceptor extends JettyResponseFinishInterceptor {

    public Jetty78GeneratorStatusInterceptor(TraceContext context, MethodDescriptor descriptor) {
        super(context, descriptor);
    }

    @Override
    protected int getStatus(Object target, Object[] args) {
        logger.debug("retrieved status from args: {}", args[0]);
        // args[0] must be a non-null Integer; the cast unboxes it.
        return (int) args[0];
    }

    /**
     * Replaces the inherited after with an empty body, so nothing runs once the intercepted call
     * returns.
     */
    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
    }

    @Override
    protected void setHeader(Object target, Object[] args, String headerName, String headerValue) {
        super.setHeader(target, args, headerName, headerValue);

        if (target instanceof EPHeaderAccessor && Header.HTTP_EP_HEADERS.toString().equals(headerName)) {

            if (logger.isDebugEnabled()) {
                logger.debug("target: {} is instance of EPHeaderAccessor, set EPHeader", target.getClass().getName());
            }
            ((EPHeaderAccessor) target)._$PINPOINT$_setEPHeader(headerValue);
        }
    }

}
