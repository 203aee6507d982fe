/*
 * Apache Dubbo form of DubboRecorder: it hands the shared ApacheDubboClassService to the base
 * class, decides whether a consumer call is asynchronous, and supplies the future-receive recorder
 * for this Dubbo line.
 */
package com.navercorp.pinpoint.plugin.dubbo.version.apache;

import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.plugin.dubbo.version.recorder.DubboRecorder;
import com.navercorp.pinpoint.plugin.dubbo.version.recorder.FutureDoReceivedTraceRecorder;

import java.util.concurrent.Future;

import org.apache.dubbo.rpc.InvokeMode;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcInvocation;
import org.apache.dubbo.rpc.protocol.dubbo.FutureAdapter;

public class ApacheDubboRecorder extends DubboRecorder {

    private static final ApacheDubboRecorder INSTANCE = new ApacheDubboRecorder();

    /**
     * The constructor is public, so instances besides INSTANCE can be made.
     */
    public ApacheDubboRecorder() {
        super(ApacheDubboClassService.getINSTANCE());
    }

    public static ApacheDubboRecorder getINSTANCE() {
        return INSTANCE;
    }

    @Override
    protected boolean isConsumerAsync(Object invocation) {
        // Checking the future first means a call with no FutureAdapter in RpcContext returns false
        // before the invocation is cast.
        Future future = RpcContext.getContext().getFuture();
        if (!(future instanceof FutureAdapter)) {
            return false;
        }

        RpcInvocation rpcInvocation = (RpcInvocation) invocation;
        // Async needs both conditions; a FutureAdapter with a non-ASYNC invocation mode still
        // gives false.
        return InvokeMode.ASYNC == rpcInvocation.getInvokeMode();
    }

    @Override
    public FutureDoReceivedTraceRecorder createFutureDoReceivedRecorder(TraceContext traceContext) {
        return new ApacheFutureDoReceivedRecorder(traceContext);
    }

}
