/*
 * Traces one run of a method-based job handler as a span. createTrace gives RequestTraceReader a
 * header source with no headers. doInBeforeTrace sets the XXL-JOB service type and an RPC name
 * suffixed with the @XxlJob name that MethodJobHandlerConstructorInterceptor stored on the target.
 * doInAfterTrace records the API and marks failure from a ReturnT or a thrown exception.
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
import com.navercorp.pinpoint.plugin.xxljob.accessor.MethodAccessor;
import com.xxl.job.core.biz.model.ReturnT;

import java.util.Enumeration;

public class MethodJobHandlerExecuteInterceptor extends SpanSimpleAroundInterceptor {
    private static String DEFAULT_RPC_NAME = "UNKNOWN";

    private RequestTraceReader requestTraceReader;

    public MethodJobHandlerExecuteInterceptor(TraceContext traceContext,
                                             MethodDescriptor descriptor) {
        super(traceContext, descriptor, MethodJobHandlerExecuteInterceptor.class);
        this.requestTraceReader = new RequestTraceReader(traceContext);
    }

    @Override
    protected Trace createTrace(Object target, Object[] args) {
        String rpcName = DEFAULT_RPC_NAME;
        // All header reads return null and writes are dropped, so no inbound headers are offered
        // to the reader.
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

        // A returned ReturnT with code 500 sets a failed status with the result's message as the
        // error code; any other code leaves the status as is.
        if (result != null && result instanceof ReturnT) {
            ReturnT res = (ReturnT)result;
            if (res.getCode() == 500) {
                recorder.recordStatus(false);
                recorder.recordErrorCode(res.getMsg());
            }
        }

        // Runs after the result check, so an exception's class:message error code is the one
        // written last.
        if (throwable != null) {
            recorder.recordException(throwable);
            recorder.recordStatus(false);
            recorder.recordErrorCode(throwable.getClass().getName() + ":" + throwable.getMessage());
        }
    }

    @Override
    protected void doInBeforeTrace(SpanRecorder recorder, Object target, Object[] args) {
        recorder.recordServiceType(ServiceTypeConstants.XXLJOB);

        String rpcName = "BEAN(Method)";
        // With @XxlJob("demoJob") the name is BEAN(Method)-demoJob; a target without the accessor,
        // or with no stored name, keeps BEAN(Method).
        if (target instanceof MethodAccessor) {
            String methodName = ((MethodAccessor)target)._$PINPOINT$_getMethodName();
            if (methodName != null) {
                rpcName += "-" + methodName;
            }
        }
        recorder.recordRpcName(rpcName);
    }
}
