/*
 * Traces a script job handler run as a span whose RPC name combines the glue type description and
 * the job id recorded by ScriptJobHandlerConstructorInterceptor. createTrace passes
 * RequestTraceReader a header source that yields no headers, doInBeforeTrace builds the name, and
 * doInAfterTrace records the API and any thrown exception.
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
import com.navercorp.pinpoint.plugin.xxljob.accessor.GlueTypeEnumAccessor;
import com.navercorp.pinpoint.plugin.xxljob.accessor.JobIdAccessor;
import com.xxl.job.core.glue.GlueTypeEnum;

import java.util.Enumeration;

public class ScriptJobHandlerExecuteInterceptor extends SpanSimpleAroundInterceptor {
    private static String DEFAULT_RPC_NAME = "UNKNOWN";

    private RequestTraceReader requestTraceReader;

    public ScriptJobHandlerExecuteInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        super(traceContext, descriptor, ScriptJobHandlerExecuteInterceptor.class);
        this.requestTraceReader = new RequestTraceReader(traceContext);
    }

    @Override
    protected Trace createTrace(Object target, Object[] args) {
        String rpcName = DEFAULT_RPC_NAME;

        // Header lookups and the header-name listing return null and writes are discarded, so the
        // reader sees no inbound headers.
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

        // The return value is not examined; only a thrown exception marks the span failed, with
        // class:message as the error code.
        if (throwable != null) {
            recorder.recordException(throwable);
            recorder.recordStatus(false);
            recorder.recordErrorCode(throwable.getClass().getName() + ":" + throwable.getMessage());
        }
    }

    @Override
    protected void doInBeforeTrace(SpanRecorder recorder, Object target, Object[] args) {
        // -1 marks an unknown job id and UNKNOWN an unknown glue type. Each default stays when the
        // target lacks the matching accessor, and UNKNOWN also stays when the stored enum is null.
        int jobId = -1;
        String glueType = "UNKNOWN";
        if (target instanceof JobIdAccessor) {
            jobId = ((JobIdAccessor)target)._$PINPOINT$_getJobId();
        }
        if (target instanceof GlueTypeEnumAccessor) {
            GlueTypeEnum glueTypeEnum = ((GlueTypeEnumAccessor)target)._$PINPOINT$_getGlueTypeEnum();
            if (glueTypeEnum != null) {
                glueType = glueTypeEnum.getDesc();
            }
        }
        recorder.recordServiceType(ServiceTypeConstants.XXLJOB);
        String rpcName = glueType;
        // Job id 42 appends -ID-42 to the glue type description; with no id the name is the glue
        // type alone, e.g. UNKNOWN when neither value was captured.
        if (jobId != -1){
            rpcName += "-ID-" + jobId;
        }
        recorder.recordRpcName(rpcName);
    }

}
