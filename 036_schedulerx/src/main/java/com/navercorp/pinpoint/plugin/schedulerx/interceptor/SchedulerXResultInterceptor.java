/*
 * Inspects the ProcessResult passed to ThreadContainer.reportTaskStatus before the method runs.
 * When its status value equals InstanceStatus.FAILED, it marks the span of the trace current on
 * the calling thread as failed and records the status's getEnDesc() as the error code. Without a
 * current trace the call is ignored, and after does nothing.
 */
package com.navercorp.pinpoint.plugin.schedulerx.interceptor;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.worker.processor.ProcessResult;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

/**
 * reportTaskStatus(ProcessResult, String)
 */
public class SchedulerXResultInterceptor implements AroundInterceptor {
    protected final PLogger logger;
    protected final boolean isDebug;
    protected final MethodDescriptor methodDescriptor;
    protected final TraceContext traceContext;

    public SchedulerXResultInterceptor(TraceContext traceContext, MethodDescriptor methodDescriptor) {
        this.traceContext = traceContext;
        this.methodDescriptor = methodDescriptor;
        logger = PLoggerFactory.getLogger(SchedulerXResultInterceptor.class);
        isDebug = logger.isDebugEnabled();
    }

    @Override
    public void before(Object target, Object[] args) {
        try {
            // Without a current trace there is no span to mark, so nothing is recorded.
            final Trace trace = traceContext.currentRawTraceObject();
            if (trace == null) {
                return;
            }
            final SpanRecorder recorder = trace.getSpanRecorder();
            // The argument is checked by count and type before the cast, so an unexpected
            // signature is skipped instead of throwing.
            if (args.length >= 1 && args[0] instanceof ProcessResult) {
                ProcessResult processResult = (ProcessResult) args[0];
                // getStatus() and getValue() are not null-checked; a null there raises an
                // exception that the catch below logs, leaving the span unmarked.
                Integer resultCode = processResult.getStatus().getValue();
                // mark the span as failed when the reported status is FAILED
                if (InstanceStatus.FAILED.getValue() == resultCode.intValue()) {
                    // Any status other than FAILED leaves the span status and error code
                    // untouched.
                    recorder.recordStatus(false);
                    recorder.recordErrorCode(processResult.getStatus().getEnDesc());
                }

            }
        } catch (Throwable t) {
            // Errors are logged and swallowed, so tracing never makes the status report fail.
            logger.error("Fail to execute 'before' method.", t);
        }
    }

    /**
     * Empty; the decision depends only on the argument, not on the method's outcome.
     */
    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

    }
}
