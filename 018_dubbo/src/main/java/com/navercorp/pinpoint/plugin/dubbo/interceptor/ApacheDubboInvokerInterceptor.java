/*
 * Traces the consumer side of a Dubbo call made through an Invoker. For the first invoker to see
 * an invocation, before opens a span event marked as a Dubbo consumer call. It writes the next
 * span's trace headers into the invocation attachments and adds a "__dubbo.cluster__" attachment,
 * so nested invokers only open a plain block. The thread-local openedInvocation tells after which
 * invocation the outer invoker opened. For that invocation, after records the destination,
 * arguments, result or exception; nested calls record only their API. Monitor service invokers are
 * skipped by both methods.
 */
package com.navercorp.pinpoint.plugin.dubbo.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor1;
import com.navercorp.pinpoint.bootstrap.plugin.RequestTrace;
import com.navercorp.pinpoint.bootstrap.plugin.arms.OutcomeTraceProxy;
import com.navercorp.pinpoint.bootstrap.plugin.request.RequestTraceWriter;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.util.StringUtils;
import com.navercorp.pinpoint.plugin.dubbo.ApacheDubboUtils;
import com.navercorp.pinpoint.plugin.dubbo.DubboConstants;

import java.util.Enumeration;

import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcInvocation;

public class ApacheDubboInvokerInterceptor implements AroundInterceptor1 {

    private final MethodDescriptor descriptor;
    private final TraceContext traceContext;

    private RequestTraceWriter requestTraceWriter;

    // the invocation whose consumer span event this interceptor opened on this thread; the marker
    // it puts in the attachments is seen by its own after() too, so after() asks this instead
    private final ThreadLocal<Object> openedInvocation = new ThreadLocal<Object>();

    protected final PLogger logger = PLoggerFactory.getLogger(ApacheDubboInvokerInterceptor.class);

    public ApacheDubboInvokerInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        this.descriptor = descriptor;
        this.traceContext = traceContext;
        this.requestTraceWriter = new RequestTraceWriter(this.traceContext);
    }

    @Override
    public void before(Object target, Object arg0) {
        try {
            if (isMonitorService(target)) { // do not try to trace monitor service.
                return;
            }

            final RpcInvocation invocation = (RpcInvocation) arg0;
            // Without a current trace nothing is recorded, and neither the attachments nor the
            // thread-local are touched.
            final Trace trace = this.traceContext.currentRawTraceObject();
            if (trace == null) {
                return;
            }

            // if attachment already contains it. just bypass record.
            if (!invocation.getAttachments().containsKey("__dubbo.cluster__")) {
                final SpanEventRecorder recorder = trace.traceBlockBegin(this.getClass(), target);
                recorder.recordServiceType(DubboConstants.DUBBO_CONSUMER_SERVICE_TYPE);

                // The same child id is recorded here as the next span id and passed to write
                // below, which links this event to the outgoing headers.
                final TraceId nextId = trace.getTraceId().getNextTraceId();
                recorder.recordNextSpanId(nextId.getSpanId());

                // This adapter only stores headers: setHeader puts each one into the invocation's
                // attachments, and the getters return null.
                final OutcomeTraceProxy requestTrace = new OutcomeTraceProxy(new RequestTrace() {
                    @Override
                    public String getHeader(String name) {
                        return null;
                    }

                    @Override
                    public void setHeader(String key, String value) {
                        invocation.setAttachment(key, value);
                    }

                    @Override
                    public Enumeration getHeaderNames() {
                        return null;
                    }

                });

                this.requestTraceWriter.write(requestTrace, trace, nextId);
                invocation.getAttachments().put("__dubbo.cluster__", "__dubbo.cluster__");
                // Remembers this invocation so after can tell that this call opened the consumer
                // event, since by then the marker is present for every invoker, including this
                // one.
                openedInvocation.set(invocation);
            } else {
                // Nested invoker: a block is still begun so that traceBlockEnd in after has one to
                // close.
                trace.traceBlockBegin(this.getClass(), target);
            }
        } catch (Throwable throwable) {
            logger.warn("[ApacheDubboInvokerInterceptor]apache dubbo trace before meet error:{}", throwable);
        }
    }

    @Override
    public void after(Object target, Object arg0, Object result, Throwable throwable) {
        if (isMonitorService(target)) { // do not try to trace monitor service.
            return;
        }

        final RpcInvocation invocation = (RpcInvocation) arg0;
        // Reference comparison: only the same invocation object that before stored on this thread
        // counts as the outer call.
        final boolean opened = openedInvocation.get() == invocation;
        if (opened) {
            // Cleared here, before the trace check, so the thread-local does not keep the
            // invocation past this call even when no trace is found.
            openedInvocation.remove();
        }
        final Trace trace = this.traceContext.currentTraceObject();
        if (trace == null) {
            return;
        }

        try {
            // the invoker that opened the consumer span event records the call; a nested one only its api.
            if (opened) {
                final SpanEventRecorder recorder = trace.currentSpanEventRecorder();

                recorder.recordApi(descriptor);

                // The destination is the remote address string from Dubbo's RpcContext for the
                // current thread.
                String remoteAddress = RpcContext.getContext().getRemoteAddressString();
                recorder.recordDestinationId(remoteAddress);

                if (throwable == null) {
                    // Arguments are rendered with a per-parameter and a total length limit from
                    // ArmsApmConstants; an empty rendering is not recorded.
                    String parameters = ApacheDubboUtils.getRequestParameter(invocation,  ArmsApmConstants.eachParamMaxLength, ArmsApmConstants.paramMaxLength);

                    if (!StringUtils.isEmpty(parameters)) {
                        recorder.recordAttribute(AnnotationKey.DUBBO_ARGS_ANNOTATION_KEY, parameters);
                    }
                    recorder.recordAttribute(AnnotationKey.DUBBO_RESULT_ANNOTATION_KEY, result);
                    String methodName = getMethodName(invocation);
                    // Recorded as a URL in the form interface@method, e.g.
                    // com.example.DemoService@sayHello.
                    recorder.recordAttribute(AnnotationKey.HTTP_URL,invocation.getInvoker().getInterface().getName() + "@" + methodName);
                } else {
                    recorder.recordException(throwable);
                }
                // A Result can carry an exception without the invoker throwing; that case is also
                // tagged with status 500.
                Result r = (Result)result;
                if (r != null && r.hasException()) {
                    recorder.recordAttribute(AnnotationKey.HTTP_STATUS_CODE, 500);
                }
            } else {
                final SpanEventRecorder recorder = trace.currentSpanEventRecorder();

                recorder.recordApi(descriptor);
            }
        } catch (Throwable t) {
            logger.warn("[ApacheDubboInvokerInterceptor]apache dubbo trace after meet error:{}", t);
        } finally {
            if (trace != null) {
                // Ends the block begun in before on every path that reaches the try, including
                // when recording throws.
                trace.traceBlockEnd(this.getClass(), target);
            }
        }
    }

    /**
     * Matches the monitor service interface under both the com.alibaba and the org.apache package
     * names; any other target, or one that is not an Invoker, is traced.
     */
    private boolean isMonitorService(Object target) {
        if (target instanceof Invoker) {
            Invoker invoker = (Invoker) target;
            return "com.alibaba.dubbo.monitor.MonitorService".equals(invoker.getInterface().getName()) ||
                    "org.apache.dubbo.monitor.MonitorService".equals(invoker.getInterface().getName());
        }
        return false;
    }

    private String getMethodName(RpcInvocation invocation) {
        String methodName = invocation.getMethodName();
        // For generic calls through $invoke, the real method name is the first argument; e.g.
        // $invoke("sayHello", types, args) yields "sayHello", and with no arguments the name stays
        // "$invoke".
        if ("$invoke".equals(invocation.getMethodName())) {
            if (invocation.getArguments().length > 0) {
                methodName = (String)invocation.getArguments()[0];
            }
        }
        return methodName;
    }

}
