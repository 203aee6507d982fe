/*
 * Traces the provider side of a Dubbo 2.7 invocation as a server span, with
 * SpanSimpleAroundInterceptor setting the order. createTrace reads the caller's trace from the
 * RpcInvocation in args[0]. doInBeforeTrace records the span's type, name and addresses and, while
 * replaying, binds the replay data. doInAfterTrace records the API, the arguments and any failure,
 * and then records the call if recording or checks its outcome if replaying. All steps go through
 * the ApacheDubboClassService singleton for the interface, the addresses and the exceptions, and
 * rpcName yields the same name for the trace read and for the span.
 */
package com.navercorp.pinpoint.plugin.dubbo.apache.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.SpanSimpleAroundInterceptor;
import com.navercorp.pinpoint.bootstrap.plugin.request.RequestTraceReader;
import com.navercorp.pinpoint.bootstrap.recorder.YitRecorder;
import com.navercorp.pinpoint.bootstrap.repeater.YitRepeater;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.util.StringUtils;
import com.navercorp.pinpoint.plugin.dubbo.ApacheDubboUtils;
import com.navercorp.pinpoint.plugin.dubbo.DubboConstants;
import com.navercorp.pinpoint.plugin.dubbo.interceptor.ApacheDubboTraceReader;
import com.navercorp.pinpoint.plugin.dubbo.version.apache.ApacheDubboClassService;
import com.navercorp.pinpoint.plugin.dubbo.version.apache.ApacheDubboRecorder;
import com.navercorp.pinpoint.plugin.dubbo.version.recorder.SmallRecorder;
import com.navercorp.pinpoint.plugin.dubbo.version.repeater.DubboProviderRepeater;

import org.apache.dubbo.rpc.RpcInvocation;

/**
 * Provider side of a Dubbo 2.7 call: a server span continuing the caller's trace from the attachments. While recording,
 * the call is recorded for replay; while replaying, the call is bound to its replay data and its outcome checked.
 */
public class ApacheDubboProviderInterceptor extends SpanSimpleAroundInterceptor {

    /**
     * The singleton is shared with smallRecorder and providerRepeater, which receive it in the
     * constructor.
     */
    private final ApacheDubboClassService dubboClassService = ApacheDubboClassService.getINSTANCE();
    private final ApacheDubboTraceReader traceReader;
    private final SmallRecorder smallRecorder;
    private final DubboProviderRepeater providerRepeater;

    public ApacheDubboProviderInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        super(traceContext, descriptor, ApacheDubboProviderInterceptor.class);
        this.traceReader = new ApacheDubboTraceReader(new RequestTraceReader(traceContext));
        this.smallRecorder = new SmallRecorder(traceContext, dubboClassService);
        this.providerRepeater = new DubboProviderRepeater(traceContext, dubboClassService);
    }

    @Override
    protected Trace createTrace(Object target, Object[] args) {
        RpcInvocation invocation = (RpcInvocation) args[0];
        // The reader may return no trace, which the null check below handles; the name passed is
        // the same one rpcName gives the span.
        Trace trace = traceReader.read(rpcName(target, invocation), invocation);
        // The parent application is recorded only on sampled traces, and only when the caller sent
        // a non-empty X-Trace-pAppName attachment.
        if (trace != null && trace.canSampled()) {
            String parentApplication = invocation.getAttachment("X-Trace-pAppName");
            if (!StringUtils.isEmpty(parentApplication)) {
                trace.getSpanRecorder().recordParentApplication(parentApplication);
            }
        }
        return trace;
    }

    private String rpcName(Object target, RpcInvocation invocation) {
        // Uses the interface's simple name, so interface com.example.Greeter with method greet
        // gives "Greeter:greet".
        return dubboClassService.getInterface(target).getSimpleName() + ":" + invocation.getMethodName();
    }

    @Override
    protected void doInBeforeTrace(SpanRecorder recorder, Object target, Object[] args) {
        recorder.recordServiceType(DubboConstants.DUBBO_SERVICE_TYPE);
        recorder.recordRpcName(rpcName(target, (RpcInvocation) args[0]));
        // The local address serves as both the endpoint and the acceptor host; the remote address
        // comes from the same class service.
        recorder.recordEndPoint(dubboClassService.getLocalAddressString());
        recorder.recordRemoteAddress(dubboClassService.getRemoteAddressString());
        recorder.recordAcceptorHost(dubboClassService.getLocalAddressString());
        Trace trace = traceContext.currentTraceObject();
        // Meta is recorded against the trace current at this point, together with the invocation
        // in args[0].
        smallRecorder.yittraceRecordMeta(trace, recorder, args[0]);
        if (YitRepeater.replaying(traceContext)) {
            // Replay data is bound before the provider method runs, so it is in place for the call
            // itself.
            providerRepeater.fillProviderReplayData(target, null, args);
        }
    }

    @Override
    protected void doInAfterTrace(SpanRecorder recorder, Object target, Object[] args, Object result, Throwable throwable) {
        recorder.recordApi(methodDescriptor);
        // Each parameter is cut to ArmsApmConstants.eachParamMaxLength and the whole string to
        // paramMaxLength; an empty result adds no attribute.
        String parameters = ApacheDubboUtils.getRequestParameter((RpcInvocation) args[0],
                ArmsApmConstants.eachParamMaxLength, ArmsApmConstants.paramMaxLength);
        if (!StringUtils.isEmpty(parameters)) {
            recorder.recordAttribute(AnnotationKey.DUBBO_ARGS_ANNOTATION_KEY, parameters);
        }
        // A failure can arrive as a thrown throwable or inside the Dubbo result; the thrown one
        // takes precedence.
        Throwable exception = throwable != null ? throwable : dubboClassService.getException(result);
        if (exception != null) {
            recorder.recordException(exception);
        }
        Trace trace = traceContext.currentTraceObject();
        if (YitRecorder.recording(traceContext, trace)) {
            // The raw throwable, not the exception derived above, goes to the recorder.
            ApacheDubboRecorder.getINSTANCE().recordDubboProvider(trace, false, target, result, throwable, args);
        }
        // Recording and replaying are checked independently, so either, both or neither may run
        // for one call.
        if (YitRepeater.replaying(traceContext)) {
            providerRepeater.checkAndReportRequestResult(target, args, result, throwable);
        }
    }
}
