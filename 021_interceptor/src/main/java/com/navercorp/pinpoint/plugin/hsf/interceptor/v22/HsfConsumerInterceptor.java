/*
 * Records the caller side of an HSF remote call as a span event. before() reuses the thread's
 * current trace or starts a new one, and keeps a started trace in a thread-local. It then writes
 * trace headers into the invocation's request properties and, for a sampled trace, opens a block
 * recording the service type and next span id. after() clears the thread-local and adds the API,
 * destination host:port, service@method name and any exception. It then ends the block and closes
 * the trace only if before() created it, so both calls must run as a pair on the same thread.
 */
package com.navercorp.pinpoint.plugin.hsf.interceptor.v22;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor3;
import com.navercorp.pinpoint.bootstrap.plugin.RequestTrace;
import com.navercorp.pinpoint.bootstrap.plugin.arms.OutcomeTraceProxy;
import com.navercorp.pinpoint.bootstrap.plugin.request.RequestTraceWriter;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.plugin.hsf.HsfConstants;
import com.taobao.hsf.invocation.Invocation;

import java.util.Enumeration;

public class HsfConsumerInterceptor implements AroundInterceptor3 {


    private final MethodDescriptor descriptor;
    private final TraceContext traceContext;
    private final RequestTraceWriter requestTraceWriter;
    /**
     * Holds only a trace that before() created on this thread; a trace already current when
     * before() ran is never stored here and so is never closed by this interceptor.
     */
    private final ThreadLocal<Trace> openedTrace = new ThreadLocal<Trace>();
    private PLogger logger = PLoggerFactory.getLogger(this.getClass());

    public HsfConsumerInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        this.descriptor = descriptor;
        this.traceContext = traceContext;
        this.requestTraceWriter = new RequestTraceWriter(this.traceContext);
    }


    @Override
    public void before(Object target, Object arg0, Object arg1, Object arg2) {
        final Invocation invocation = (Invocation) arg0;

        Trace trace = this.traceContext.currentRawTraceObject();
        if (trace == null) {
            trace = this.traceContext.newTraceObject();
            openedTrace.set(trace);
        }
        // The adapter only writes: each header goes into the invocation's request properties,
        // which carry the trace context to the provider, while both read methods return null.
        final OutcomeTraceProxy requestTrace = new OutcomeTraceProxy(new RequestTrace() {
            @Override
            public String getHeader(String name) {
                return null;
            }

            @Override
            public void setHeader(String key, String value) {
                invocation.setRequestProps(key, value);
            }

            @Override
            public Enumeration getHeaderNames() {
                return null;
            }
        });

        if (!trace.canSampled()) {
            // an unsampled trace begins no block and only tells the provider not to sample
            this.requestTraceWriter.write(requestTrace, trace, null);
            return;
        }
        SpanEventRecorder recorder = trace.traceBlockBegin(this.getClass(), target);

        recorder.recordServiceType(HsfConstants.HSF_CONSUMER_SERVICE_TYPE);
        // The same next span id is recorded on this event and sent in the headers, which lets the
        // provider's span be linked back to this call.
        TraceId nextId = trace.getTraceId().getNextTraceId();
        recorder.recordNextSpanId(nextId.getSpanId());

        this.requestTraceWriter.write(requestTrace, trace, nextId);
    }

    @Override
    public void after(Object target, Object arg0, Object arg1, Object arg2, Object arg3, Throwable throwable) {
        // The trace before() opened for this call is closed once the call ends.
        final Trace opened = openedTrace.get();
        // Cleared before any other step, so every exit path, the early return included, leaves the
        // thread-local empty for the next call on this thread.
        openedTrace.remove();
        final Trace trace = this.traceContext.currentTraceObject();
        if (trace == null) {
            // With no current trace there is no block to end, but a trace created by before() is
            // still closed.
            if (opened != null) {
                opened.close();
            }
            return;
        }

        final Invocation invocation = (Invocation) arg0;
        SpanEventRecorder recorder = null;

        // A failure while recording is logged at warn level and never reaches the caller; the
        // finally block still ends the block.
        try {
            recorder = trace.currentSpanEventRecorder();
            recorder.recordApi(descriptor);
            if (invocation.getTargetAddress() != null) {
                String remoteAddr = invocation.getTargetAddress().getHost() + ":" + invocation.getTargetAddress().getPort();
                recorder.recordDestinationId(remoteAddr);
            }

            String methodName = getMethodName(invocation);
            recorder.recordAttribute(AnnotationKey.HTTP_URL, invocation.getTargetServiceUniqueName() + "@" + methodName);
            if (throwable != null) {
                recorder.recordException(throwable);
            }
        } catch (Throwable t) {
            if (this.logger.isWarnEnabled()) {
                this.logger.warn("AFTER. Caused: ", t);
            }
        } finally {
            trace.traceBlockEnd(this.getClass(), target);
            // Identity comparison: only the trace created by this thread's before() is closed, and
            // an inherited trace is left to whoever opened it.
            if (trace == opened) {
                trace.close();
            }
        }
    }

    // for a generic "$invoke" call the real method name is the first argument
    private String getMethodName(Invocation invocation) {
        String methodName = invocation.getMethodName();
        // For example, a "$invoke" call whose first argument is "sayHello" yields "sayHello"; the
        // argument array length is read only for "$invoke".
        if ("$invoke".equals(invocation.getMethodName()) && invocation.getMethodArgs().length > 0) {
            methodName = (String) invocation.getMethodArgs()[0];
        }
        return methodName;
    }
}
