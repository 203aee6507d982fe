/*
 * Runs before a response is finished, and acts only when a trace is active. It writes the
 * transaction type header to the response and copies the response status onto targets implementing
 * ResponseStatusAccessor, where JettyInterceptorUtils.getStatus can read it. Header and status
 * access go through the Response obtained reflectively from the target. Subclasses override
 * getStatus and setHeader to take them from elsewhere.
 */
package com.navercorp.pinpoint.plugin.jetty.interceptor;

import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.annotation.Scope;
import com.navercorp.pinpoint.bootstrap.interceptor.http.ResponseFinishInterceptor;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.ExecutionPolicy;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.plugin.jetty.ResponseStatusAccessor;

import org.eclipse.jetty.server.Response;

/**
 * Adds the transaction type header to the response and records the response status
 */
@Scope(value = "RESPONSE", executionPolicy = ExecutionPolicy.ALWAYS)
public class JettyResponseFinishInterceptor extends ResponseFinishInterceptor {

    private TraceContext traceContext;
    private MethodDescriptor descriptor;
    protected PLogger logger = PLoggerFactory.getLogger(this.getClass());

    public JettyResponseFinishInterceptor(TraceContext context, MethodDescriptor descriptor) {
        super(context, descriptor);
        traceContext = context;
        this.descriptor = descriptor;
    }

    @Override
    public void before(Object target, Object[] args) {
        final Trace trace = traceContext.currentRawTraceObject();
        // Without a current trace nothing is done, not even the inherited before.
        if (trace == null) {
            return;
        }

        super.before(target, args);

        String txType = trace.getTxType();
        // A transaction type of "BACKEND_/Unknown" is replaced by the trace id's suggested type
        // before it is sent as a header.
        if ("BACKEND_/Unknown".equals(txType)) {
            txType = trace.getTraceId().getSuggettedTXType();
        }

        this.setHeader(target, args, Header.HTTP_TX_TYPE.toString(), txType);

        if (target instanceof ResponseStatusAccessor) {
            // getStatus is overridable, so a subclass may take the status from the call arguments
            // instead of from the Response.
            int status = this.getStatus(target, args);

            if (logger.isDebugEnabled()) {
                logger.debug("set status: {} in target: {}", status, target.getClass().getName());
            }
            ((ResponseStatusAccessor) target)._$PINPOINT$_setStatus(status);
        } else if (logger.isDebugEnabled()) {
            logger.debug("target: {} not an instance of ResponseStatusAccessor, skipping setStatus",
                    target.getClass().getName());
        }
    }

    protected String getHeader(Object target, Object[] args, String headerName) {
        logger.debug("retrieved header from HttpChannel (via response): name: {} value: {}", headerName);

        final Response response = JettyInterceptorUtils.getResponse(target);
        if (response != null) {
            logger.debug("retrieved header directly from response: {}", headerName);
            return response.getHeader(headerName);
        }

        // Returns null when the target yields no Response.
        return null;
    }

    protected void setHeader(Object target, Object[] args, String headerName, String headerValue) {
        // Does nothing when the target yields no Response.
        final Response response = JettyInterceptorUtils.getResponse(target);
        if (response != null) {
            response.setHeader(headerName, headerValue);
        }
    }

    protected int getStatus(Object target, Object[] args) {
        final Response resp = JettyInterceptorUtils.getResponse(target);
        if (resp != null) {
            int status = resp.getStatus();
            logger.debug("retrieved status directly from response: {}", status);
            return status;
        }

        // 0 stands for no Response available, the same value JettyInterceptorUtils.getStatus uses
        // for no recorded status.
        return 0;
    }

}
