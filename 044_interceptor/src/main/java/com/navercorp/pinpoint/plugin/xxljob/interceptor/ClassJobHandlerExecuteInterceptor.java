/*
 * Traces one run of a class-based job handler as its own span. createTrace hands
 * RequestTraceReader a header source that supplies nothing. doInBeforeTrace tags the span with the
 * XXL-JOB service type and an RPC name built from the bean name given at construction.
 * doInAfterTrace records the API and marks failure from either a returned ReturnT or a thrown
 * exception.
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
import com.xxl.job.core.biz.model.ReturnT;

import java.util.Enumeration;

public class ClassJobHandlerExecuteInterceptor extends SpanSimpleAroundInterceptor {
    private static String DEFAULT_RPC_NAME = "UNKNOWN";
    private RequestTraceReader requestTraceReader;

    /**
     * Fixed per interceptor instance and may be null or empty, in which case doInBeforeTrace
     * leaves the bare prefix.
     */
    private String classBeanName;

    public ClassJobHandlerExecuteInterceptor(TraceContext traceContext, MethodDescriptor descriptor,
                                               String classBeanName) {
        super(traceContext, descriptor, ClassJobHandlerExecuteInterceptor.class);
        this.requestTraceReader = new RequestTraceReader(traceContext);
        this.classBeanName = classBeanName;
    }

    @Override
    protected Trace createTrace(Object target, Object[] args ) {
        String rpcName = DEFAULT_RPC_NAME;

        // The adapter returns null for every header lookup and for the header-name listing, and it
        // drops writes, so the reader gets no inbound headers from the job call.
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

        // A ReturnT with code 500 marks the span failed and uses the result's message as the error
        // code; other codes leave the status untouched.
        if (result != null && result instanceof ReturnT) {
            ReturnT res = (ReturnT)result;
            if (res.getCode() == 500) {
                recorder.recordStatus(false);
                recorder.recordErrorCode(res.getMsg());
            }
        }

        // Checked after the result, so when both apply the exception's class:message text is the
        // last error code written, e.g. java.lang.IllegalStateException:bad input.
        if (throwable != null) {
            recorder.recordException(throwable);
            recorder.recordStatus(false);
            recorder.recordErrorCode(throwable.getClass().getName() + ":" + throwable.getMessage());
        }
    }

    @Override
    protected void doInBeforeTrace(SpanRecorder recorder, Object target, Object[] args) {
        recorder.recordServiceType(ServiceTypeConstants.XXLJOB);
        // With bean name demoJobHandler the span is named BEAN(Class)-demoJobHandler; without one
        // it stays BEAN(Class).
        String rpcName = "BEAN(Class)";
        if (classBeanName != null && !classBeanName.isEmpty()) {
            rpcName += "-" + classBeanName;
        }
        recorder.recordRpcName(rpcName);
    }
}
