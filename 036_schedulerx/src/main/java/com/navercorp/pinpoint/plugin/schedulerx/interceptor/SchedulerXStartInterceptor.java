/*
 * Opens a root span each time a SchedulerX ThreadContainer's start method runs, naming it after
 * the job and tagging it with scheduling data. createTrace obtains the trace from
 * RequestTraceReader through a header source that carries no incoming trace context.
 * doInBeforeTrace then sets the service type, RPC name, delay attributes and metrics, and
 * doInAfterTrace records the API plus any exception once start returns.
 */
package com.navercorp.pinpoint.plugin.schedulerx.interceptor;

import com.alibaba.schedulerx.worker.container.ThreadContainer;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.SpanSimpleAroundInterceptor;
import com.navercorp.pinpoint.bootstrap.plugin.RequestTrace;
import com.navercorp.pinpoint.bootstrap.plugin.arms.RequestTraceProxy;
import com.navercorp.pinpoint.bootstrap.plugin.request.RequestTraceReader;
import com.navercorp.pinpoint.common.arms.constants.CustomAnnotationConstants;
import com.navercorp.pinpoint.common.arms.constants.EnumRpcType;
import com.navercorp.pinpoint.common.arms.constants.ServiceTypeConstants;

import java.util.Enumeration;

public class SchedulerXStartInterceptor extends SpanSimpleAroundInterceptor {

    /**
     * Job names are cut to 64 characters, both in the name given to the trace reader and in the
     * recorded RPC name.
     */
    private static final int MAX_RPCNAME_LENGTH = 64;
    /**
     * Used when the target is not a ThreadContainer or the job has no name.
     */
    private static final String DEFAULT_RPCNAME = "UNKNOWN";

    private RequestTraceReader requestTraceReader;

    public SchedulerXStartInterceptor(TraceContext traceContext, final MethodDescriptor descriptor) {
        super(traceContext, descriptor, SchedulerXStartInterceptor.class);

        // One reader per interceptor instance, reused on every createTrace call.
        this.requestTraceReader = new RequestTraceReader(traceContext);
    }

    protected Trace createTrace(Object target, Object[] args) {

        // For example, a 70-character job name is cut to its first 64 characters, and a missing
        // name stays UNKNOWN.
        String rpcName = DEFAULT_RPCNAME;
        if (target instanceof ThreadContainer) {
            JobContext jobContext = ((ThreadContainer)target).getContext();
            if (jobContext.getJobName() != null) {
                rpcName = jobContext.getJobName();
                if (rpcName.length() > MAX_RPCNAME_LENGTH) {
                    rpcName = rpcName.substring(0, MAX_RPCNAME_LENGTH);
                }
            }
        }


        // The anonymous RequestTrace returns null from both getters and ignores setHeader, so the
        // reader finds no headers to continue a trace from.
        RequestTraceProxy requestTrace = new RequestTraceProxy(new RequestTrace() {
            @Override
            public String getHeader(String name) {
                return null;
            }

            @Override
            public void setHeader(String key, String name) {

            }

            @Override
            public Enumeration getHeaderNames() {
                return null;
            }
        });

        // rpcName is only the name handed to the reader; the span's recorded RPC name is set
        // separately in doInBeforeTrace.
        return requestTraceReader.read(rpcName, requestTrace);
    }

    protected void doInAfterTrace(SpanRecorder recorder, Object target, Object[] args, Object result, Throwable throwable) {
        // The API is recorded after start returns, together with the exception if start threw.
        recorder.recordApi(methodDescriptor);

        if (throwable != null) {
            recorder.recordException(throwable);
        }
    }

    protected void doInBeforeTrace(SpanRecorder recorder, Object target, Object[] args) {
        // The target is cast without a type check, so this relies on the plugin binding this
        // interceptor only to ThreadContainer.start.
        JobContext jobContext = ((ThreadContainer) target).getContext();

        recorder.recordServiceType(ServiceTypeConstants.SCHEDULERX);
        String jobName = jobContext.getJobName();
        if (jobName == null) {
            jobName = DEFAULT_RPCNAME;
        }
        if (jobName.length() > MAX_RPCNAME_LENGTH) {
            jobName = jobName.substring(0, MAX_RPCNAME_LENGTH);
        }
        // The RPC name is jobId(jobName), so job 42 named daily-report gives 42(daily-report).
        recorder.recordRpcName(jobContext.getJobId() + "(" + jobName + ")");
        // Delay is the current time minus the scheduled time: a job scheduled at 10000 ms and
        // started at 10250 ms gives 250, recorded as the attribute "250ms" and as the metric value
        // 250.
        Long delay = System.currentTimeMillis() - jobContext.getScheduleTime().getMillis();
        recorder.recordAttribute(CustomAnnotationConstants.SCHEDULERX_DELAY_ANNOTATION, delay.toString() + "ms");
        recorder.recordAttribute(CustomAnnotationConstants.SCHEDULERX_UNIQUEID_ANNOTATION, jobContext.getUniqueId());
        recorder.recordAttribute(CustomAnnotationConstants.SCHEDULERX_GROUP_ID_ANNOTATION, jobContext.getGroupId());
        // The metric tag and value are both keyed by the SCHEDULERX code, with the execute mode as
        // the tag and the raw delay in milliseconds as the value.
        recorder.addMetricTag(EnumRpcType.SCHEDULERX.getCode(), "schedulerxExecuteMode", jobContext.getExecuteMode());
        recorder.addMetricValue(EnumRpcType.SCHEDULERX.getCode(), "delay_milliseconds", delay);
    }


}
