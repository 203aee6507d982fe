/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): base of an interceptor on a server's response
 * completion. Before it, the current trace's span gets the response status (a status of 500 or more marks the span as
 * failed) and, when the response has none yet, the transaction type header. The subclass reaches the response.
 */
package com.navercorp.pinpoint.bootstrap.interceptor.http;

import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.trace.AnnotationKey;

public abstract class ResponseFinishInterceptor implements AroundInterceptor {

    private final PLogger logger = PLoggerFactory.getLogger(ResponseFinishInterceptor.class);
    protected final TraceContext traceContext;
    protected final MethodDescriptor methodDescriptor;

    protected ResponseFinishInterceptor(TraceContext traceContext, MethodDescriptor methodDescriptor) {
        this.traceContext = traceContext;
        this.methodDescriptor = methodDescriptor;
    }

    @Override
    public void before(Object target, Object[] args) {
        final Trace trace = traceContext.currentRawTraceObject();
        if (trace == null || !trace.canSampled()) {
            return;
        }
        try {
            final int status = getStatus(target, args);
            if (status > 0) {
                final SpanRecorder recorder = trace.getSpanRecorder();
                recorder.recordAttribute(AnnotationKey.HTTP_STATUS_CODE, status);
                if (status >= 500) {
                    recorder.recordError();
                }
            }
            final String txType = trace.getTxType();
            if (txType != null && getHeader(target, args, Header.HTTP_TX_TYPE.toString()) == null) {
                setHeader(target, args, Header.HTTP_TX_TYPE.toString(), txType);
            }
        } catch (Throwable th) {
            logger.warn("BEFORE. Caused:{}", th.getMessage(), th);
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
    }

    /** the response header's value, or null */
    protected abstract String getHeader(Object target, Object[] args, String name);

    protected abstract void setHeader(Object target, Object[] args, String name, String value);

    /** the response status, 0 when not known */
    protected abstract int getStatus(Object target, Object[] args);
}
