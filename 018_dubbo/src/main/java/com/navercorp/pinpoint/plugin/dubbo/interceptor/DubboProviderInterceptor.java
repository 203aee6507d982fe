/*
 * Traces the provider side of a Dubbo 2.6 invocation as a server span, with the order of steps set
 * by SpanSimpleAroundInterceptor. createTrace delegates to InterceptorUtil with the Invoker target
 * and the RpcInvocation in args[0]. The before step records only the service type, and the after
 * step records the API and any failure.
 */
package com.navercorp.pinpoint.plugin.dubbo.interceptor;

import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.SpanSimpleAroundInterceptor;
import com.navercorp.pinpoint.plugin.dubbo.DubboConstants;

/**
 * Provider side of a Dubbo 2.6 call: a server span built by InterceptorUtil from the invocation's attachments
 * (continuing the caller's trace when it comes from the same project and monitoring group).
 */
public class DubboProviderInterceptor extends SpanSimpleAroundInterceptor {

    public DubboProviderInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        super(traceContext, descriptor, DubboProviderInterceptor.class);
    }

    @Override
    protected Trace createTrace(Object target, Object[] args) {
        // InterceptorUtil decides from the invocation's attachments whether to continue the
        // caller's trace; the casts assume an Invoker target and an RpcInvocation as the first
        // argument.
        return InterceptorUtil.createTrace((Invoker) target, (RpcInvocation) args[0], traceContext);
    }

    @Override
    protected void doInBeforeTrace(SpanRecorder recorder, Object target, Object[] args) {
        // The rpc name and addresses are left to the trace InterceptorUtil built; only the service
        // type is set here.
        recorder.recordServiceType(DubboConstants.DUBBO_SERVICE_TYPE);
    }

    @Override
    protected void doInAfterTrace(SpanRecorder recorder, Object target, Object[] args, Object result, Throwable throwable) {
        recorder.recordApi(methodDescriptor);
        // A thrown throwable comes first, then the exception inside a Result; a result of any
        // other type gives none, and nothing is recorded.
        Throwable exception = throwable != null ? throwable : result instanceof Result ? ((Result) result).getException() : null;
        if (exception != null) {
            recorder.recordException(exception);
        }
    }
}
