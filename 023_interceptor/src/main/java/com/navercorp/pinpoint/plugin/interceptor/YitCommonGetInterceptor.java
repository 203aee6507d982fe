/*
 * Wraps each intercepted call in a trace block and records it. before() opens a span event tagged
 * with the plugin's service type and enters a cache scope on the current trace. after() leaves
 * that scope and passes the args, result and throwable to YitCommonMethodInfoManager.record. It
 * then records the API, any exception and up to two arguments, and closes the block. Both halves
 * return early when no trace is active, so each opened block relies on after() finding a trace
 * too.
 */
package com.navercorp.pinpoint.plugin.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;
import com.navercorp.pinpoint.bootstrap.recorder.YitCommonRecorder;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.plugin.YitCommonConstants;
import com.navercorp.pinpoint.plugin.manager.YitCommonMethodInfoManager;

public class YitCommonGetInterceptor  implements AroundInterceptor {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    /**
     * Read once at construction, so a later change of log level does not affect this interceptor.
     */
    private final boolean isDebug = logger.isDebugEnabled();
    private final MethodDescriptor descriptor;
    private final TraceContext traceContext;

    public YitCommonGetInterceptor(TraceContext traceContext,
                                     MethodDescriptor descriptor) {
        this.descriptor = descriptor;
        this.traceContext = traceContext;
    }

    @Override
    public void before(Object target, Object[] args) {
        if (isDebug) {
            logger.beforeInterceptor(target, args);
        }

        final Trace trace = traceContext.currentTraceObject();
        if (trace == null) {
            return;
        }
        // Opens the span event that after() closes with traceBlockEnd; the service type is set on
        // this event.
        SpanEventRecorder recorder = trace.traceBlockBegin();
        recorder.recordServiceType(YitCommonConstants.SERVICE_TYPE);
        // Entered after the block begins; after() leaves the scope before it records anything.
        YitCommonRecorder.addYitCommonCacheScope(trace);
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if (isDebug) {
            logger.afterInterceptor(target, args);
        }
        final Trace trace = traceContext.currentTraceObject();
        if (trace == null) {
            return;
        }
        YitCommonRecorder.leaveYitCommonCacheScope(trace);
        yittraceRecord(args, result, throwable);
        //trace end
        try {
            SpanEventRecorder recorder = trace.currentSpanEventRecorder();
            recorder.recordApi(descriptor);
            recorder.recordException(throwable);
            recorder.recordAttribute(AnnotationKey.ARGSN, buildArgValue(args));

        } finally {
            trace.traceBlockEnd();
        }
    }

    /**
     * Joins at most the first two arguments with a comma, using String.valueOf so null becomes
     * "null". For example, {"k", 3, x} gives "k,3", {"k"} gives "k" and an empty array gives "".
     */
    private static String buildArgValue(Object[] args) {
        String[] strArgs = new String[2];
        int count = 0;
        for (int i = 0; i < args.length && i < 2; i++) {
            strArgs[i] = String.valueOf(args[i]);
            count++;
        }
        if (count == 0) {
            return "";
        }
        if (count == 1) {
            return strArgs[0];
        }
        // Capacity is the exact joined length: both parts plus one comma.
        final StringBuilder stringBuilder = new StringBuilder(strArgs[0].length() + 1 + strArgs[1].length());
        stringBuilder.append(strArgs[0]);
        stringBuilder.append(',');
        stringBuilder.append(strArgs[1]);
        return stringBuilder.toString();
    }

    /**
     * Hands the call's inputs and outcome to the shared manager for recording under this method's
     * descriptor.
     */
    private void yittraceRecord(Object[] args, Object result, Throwable throwable) {

        YitCommonMethodInfoManager.record(this.traceContext, this.descriptor, args, result, throwable);
    }
}
