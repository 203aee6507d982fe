/*
 * Traces an outgoing HSF consumer call and passes the trace context to the provider through the
 * request's properties. before() takes the current trace, or opens a new one and remembers it per
 * thread. For an unsampled trace it only writes the request; otherwise it begins a block, records
 * the consumer service type and the next span id, and writes that id into the request. after()
 * fills the block with the API, the destination host:port, service@method and any exception, ends
 * the block, and closes a trace that before() opened. Both calls must run on the same thread,
 * because openedTrace links them.
 */
package com.navercorp.pinpoint.plugin.hsf.interceptor.v21;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor3;
import com.navercorp.pinpoint.bootstrap.plugin.RequestTrace;
import com.navercorp.pinpoint.bootstrap.plugin.arms.OutcomeTraceProxy;
import com.navercorp.pinpoint.bootstrap.plugin.request.RequestTraceWriter;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.plugin.hsf.HsfConstants;
import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsf.remoting.RemotingURL;

import java.util.Enumeration;

public class HsfConsumerInterceptor implements AroundInterceptor3 {

    private final MethodDescriptor descriptor;
    private final TraceContext traceContext;
    private final RequestTraceWriter requestTraceWriter;
    /**
     * Holds the trace that before() created on this thread, so after() can tell it apart from a
     * joined trace and close only its own.
     */
    private final ThreadLocal<Trace> openedTrace = new ThreadLocal<Trace>();

    public HsfConsumerInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        this.descriptor = descriptor;
        this.traceContext = traceContext;
        this.requestTraceWriter = new RequestTraceWriter(this.traceContext);
    }

    @Override
    public void before(Object target, Object arg0, Object arg1, Object arg2) {
        final HSFRequest request = (HSFRequest) arg0;
        Trace trace = traceContext.currentRawTraceObject();
        // With no current trace a new one is started, so every sampled consumer call gets a block
        // to record into.
        if (trace == null) {
            trace = traceContext.newTraceObject();
            openedTrace.set(trace);
        }

        // Adapter whose setHeader writes into the HSF request's properties. getHeader and
        // getHeaderNames both return null.
        OutcomeTraceProxy requestTrace = new OutcomeTraceProxy(new RequestTrace() {

            @Override
            public String getHeader(String name) {
                return null;
            }

            @Override
            public void setHeader(String key, String value) {
                request.setRequestProps(key, value);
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
        final SpanEventRecorder recorder = trace.traceBlockBegin(this.getClass(), target);
        recorder.recordServiceType(HsfConstants.HSF_CONSUMER_SERVICE_TYPE);
        // The same next span id is recorded on this event and sent to the provider, so both sides
        // share one id.
        TraceId nextId = trace.getTraceId().getNextTraceId();
        recorder.recordNextSpanId(nextId.getSpanId());

        this.requestTraceWriter.write(requestTrace, trace, nextId);
    }

    @Override
    public void after(Object target, Object arg0, Object arg1, Object arg2, Object result, Throwable throwable) {
        // Unlike before(), this lookup is not the raw trace object. Only when it yields a trace is
        // the block ended here.
        // The trace before() opened for this call is closed once the call ends.
        final Trace opened = openedTrace.get();
        // The thread-local is removed before any branch, so a stale trace cannot carry over to a
        // later call on a pooled thread.
        openedTrace.remove();
        final Trace trace = this.traceContext.currentTraceObject();
        if (trace == null) {
            if (opened != null) {
                opened.close();
            }
            return;
        }
        final HSFRequest request = (HSFRequest) arg0;
        final RemotingURL remotingURL = (RemotingURL) arg2;
        try {
            final SpanEventRecorder recorder = trace.currentSpanEventRecorder();
            recorder.recordApi(this.descriptor);
            // arg2 gives the remote endpoint. For example, host h and port 12200 give the
            // destination "h:12200".
            final String remoteAddr = remotingURL.getHost() + ":" + remotingURL.getPort();
            recorder.recordDestinationId(remoteAddr);
            // Recorded under the HTTP_URL key as the service unique name, then "@", then the
            // method name. This is the same form the provider uses as its rpc name.
            recorder.recordAttribute(AnnotationKey.HTTP_URL,
                    request.getTargetServiceUniqueName() + "@" + request.getMethodName());
            if (throwable != null) {
                recorder.recordException(throwable);
            }
        } finally {
            // In finally, so the block ends even if recording throws. The trace is closed only
            // when before() opened it on this thread; an inherited trace is left to its owner.
            trace.traceBlockEnd(this.getClass(), target);
            if (trace == opened) {
                trace.close();
            }
        }

    }
}
