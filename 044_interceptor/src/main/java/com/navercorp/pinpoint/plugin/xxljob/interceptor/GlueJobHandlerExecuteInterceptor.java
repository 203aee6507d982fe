/*
 * Traces a GLUE Java job handler run as a span, with an empty header source for createTrace, the
 * service type and RPC name set before the call, and the API and any exception recorded after. The
 * RPC name suffix comes from the IJobHandler that GlueJobHandlerConstructorInterceptor stored on
 * the target, so that constructor hook must have run for the name to include it.
 */
package com.navercorp.pinpoint.plugin.xxljob.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.SpanSimpleAroundInterceptor;
import com.navercorp.pinpoint.bootstrap.plugin.RequestTrace;
import com.navercorp.pinpoint.bootstrap.plugin.arms.RequestTraceProxy;
import com.navercorp.pinpoint.bootstrap.plugin.request.RequestTraceReader;
import com.navercorp.pinpoint.common.arms.constants.ServiceTypeConstants;
import com.navercorp.pinpoint.plugin.xxljob.accessor.IJobHandlerAccessor;
import com.xxl.job.core.handler.IJobHandler;

import java.util.Enumeration;

public class GlueJobHandlerExecuteInterceptor extends SpanSimpleAroundInterceptor {
    private static String DEFAULT_RPC_NAME = "UNKNOWN";
    private RequestTraceReader requestTraceReader;

    public GlueJobHandlerExecuteInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        super(traceContext, descriptor, GlueJobHandlerExecuteInterceptor.class);
        this.requestTraceReader = new RequestTraceReader(traceContext);
    }

    @Override
    protected Trace createTrace(Object target, Object[] args ) {
        String rpcName = DEFAULT_RPC_NAME;

        // Every header lookup and the header-name listing return null and writes are ignored, so
        // no inbound headers reach the reader.
        RequestTraceProxy requestTrace = new RequestTraceProxy(new RequestTrace() {
            @Override
            public String getHeader(String key) {
                return null;
            }

            @Override
            public void setHeader(String key, String value) {
            }

            @Override
            public Enumeration getHeaderNames() {
                return null;
            }
        });

        return requestTraceReader.read(rpcName, requestTrace);
    }

    @Override
    protected void doInAfterTrace(SpanRecorder recorder, Object target, Object[] args, Object result, Throwable throwable) {
        recorder.recordApi(methodDescriptor);

        // Unlike the class and method handlers, this interceptor does not inspect the result; only
        // a thrown exception marks the span failed, with class:message as the error code.
        if (throwable != null) {
            recorder.recordException(throwable);
            recorder.recordStatus(false);
            recorder.recordErrorCode(throwable.getClass().getName() + ":" + throwable.getMessage());
        }
    }

    @Override
    protected void doInBeforeTrace(SpanRecorder recorder, Object target, Object[] args) {
        recorder.recordServiceType(ServiceTypeConstants.XXLJOB);
        String rpcName = "GLUE(Java)";
        // For a wrapped handler of class DemoGlueHandler the name becomes
        // GLUE(Java)-DemoGlueHandler; a target without the accessor keeps GLUE(Java).
        if (target instanceof IJobHandlerAccessor) {
            IJobHandler iJobHandler = ((IJobHandlerAccessor)target)._$PINPOINT$_getIJobHandler();
            rpcName += "-" + iJobHandler.getClass().getSimpleName();
        }
        recorder.recordRpcName(rpcName);
    }
}
