/*
 * Traces an outgoing DSF call as a span event. before() joins the thread's current trace or opens
 * a new one, records the client service type and next span id, and writes trace headers into the
 * RPC attachments for the server. after() records the API, String arguments and any exception,
 * ends the block, and closes only a trace that before() itself opened. The two share state through
 * a per-thread slot, so they must run in pairs on the same thread.
 */
package com.navercorp.pinpoint.plugin.dsf.interceptor;

import com.daojia.spat.dsf.client.RpcContext;
import com.daojia.spat.dsf.extension.client.entity.Invocation;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.plugin.RequestTrace;
import com.navercorp.pinpoint.bootstrap.plugin.arms.OutcomeTraceProxy;
import com.navercorp.pinpoint.bootstrap.plugin.request.RequestTraceWriter;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.util.StringUtils;
import com.navercorp.pinpoint.plugin.dsf.DsfConstants;

import java.util.Enumeration;

/**
 * DSF客户端拦截器
 */
public class DsfClientInterceptor implements AroundInterceptor {
    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    private final boolean isDebug = logger.isDebugEnabled();
    private final MethodDescriptor descriptor;
    private final TraceContext traceContext;
    private final RequestTraceWriter requestTraceWriter;
    /**
     * Holds a trace created by before() on this thread, so after() can tell it apart from an
     * enclosing request's trace and close only its own.
     */
    private final ThreadLocal<Trace> openedTrace = new ThreadLocal<Trace>();

    public DsfClientInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        this.descriptor = descriptor;
        this.traceContext = traceContext;
        this.requestTraceWriter = new RequestTraceWriter(this.traceContext);
    }

    public void before(Object target, Object[] args) {
        if (isDebug) {
            logger.beforeInterceptor(target, args);
        }

        RpcContext.getInvocationContext();

        // With no current trace a new trace object is started, so calls made outside a traced
        // request still begin one; after() closes it.
        Trace trace = traceContext.currentRawTraceObject();
        if (trace == null) {
            trace = traceContext.newTraceObject();
            openedTrace.set(trace);
        }

        // Must pair with traceBlockEnd in after(); the finally block there ends it whenever a
        // current trace exists.
        SpanEventRecorder recorder = trace.traceBlockBegin(this.getClass(),target);
        recorder.recordServiceType(DsfConstants.DSF_CLIENT_SERVICE_TYPE);

        // The same next id is written into the headers below, so the server's span links back to
        // this event.
        final TraceId nextId = trace.getTraceId().getNextTraceId();
        recorder.recordNextSpanId(nextId.getSpanId());

        // 追踪头写入RPC附件中传递给服务端
        final OutcomeTraceProxy requestTrace = new OutcomeTraceProxy(new RequestTrace() {
            public String getHeader(String name) {
                return null;
            }

            public void setHeader(String key, String value) {
                setAttachment(key, value);
            }

            public Enumeration getHeaderNames() {
                return null;
            }
        });

        // Each header reaches RpcContext through setHeader, so this must run before the request is
        // sent.
        requestTraceWriter.write(requestTrace, trace, nextId);
    }

    private void setAttachment(String name, String value) {
        RpcContext.putAttachment(name, value);
        if (isDebug) {
            logger.debug("Set attachment {}={}", name, value);
        }
    }

    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if (isDebug) {
            logger.afterInterceptor(target, args, result, throwable);
        }

        // The trace before() opened for this call is closed once the call ends.
        final Trace opened = openedTrace.get();
        // Cleared up front so a stale trace never carries into the next call on this thread, even
        // on the early return.
        openedTrace.remove();
        Trace trace = traceContext.currentTraceObject();
        if (trace == null) {
            if (opened != null) {
                opened.close();
            }
            return;
        }

        try {
            Invocation invocation = RpcContext.getInvocationContext();
            SpanEventRecorder recorder = trace.currentSpanEventRecorder();
            recorder.recordApi(descriptor);

            String parameters = getRequestParameter(invocation, ArmsApmConstants.eachParamMaxLength, ArmsApmConstants.paramMaxLength);
            if (!StringUtils.isEmpty(parameters)) {
                recorder.recordAttribute(AnnotationKey.DSF_ARGS_ANNOTATION_KEY, parameters);
            }

            if (throwable != null) {
                recorder.recordException(throwable);
            }
        } finally {
            trace.traceBlockEnd(this.getClass(),target);
            // Reference comparison: an enclosing request's trace stays open.
            if (trace == opened) {
                trace.close();
            }
        }
    }

    /**
     * Joins String arguments with '&', each abbreviated to eachLimit; other types add nothing,
     * though a separator still precedes the next argument. The limit is checked after the
     * separator, so once the text passes totalLimit "..." is appended and the rest dropped.
     * Example: ("ab", "cd") gives "ab&cd"; null or no arguments give "", which after() skips.
     */
    private String getRequestParameter(Invocation invocation, int eachLimit, int totalLimit) {
        Object[] methodArgs = invocation.getArguments();
        StringBuilder params = new StringBuilder(64);
        if (methodArgs != null && methodArgs.length > 0) {
            for (Object ob : methodArgs) {
                if (params.length() != 0) {
                    params.append('&');
                }
                if (params.length() > totalLimit) {
                    params.append("...");
                    return params.toString();
                }

                if (ob instanceof String) {
                    String value = (String)ob;
                    params.append(StringUtils.abbreviate(value, eachLimit));
                }
            }
        }

        return params.toString();
    }
}
