/*
 * Records optional argument and return-value attributes on the current trace's span event after an
 * invoked method returns. The before hook only writes a debug log. The after hook reads the
 * current trace, then, as separate switches in the profiler config, converts each invocation
 * argument and then the result to simple JSON and records the ones within a configured length.
 * Every switch and limit is read from the config on each call rather than cached.
 */
package com.navercorp.pinpoint.plugin.cxf.interceptor;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.trace.AnnotationKeyFactory;
import com.navercorp.pinpoint.common.util.ObjectUtil;

public class CxfAbstractInvokerIntercetor implements AroundInterceptor {
    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    private final boolean isDebug = logger.isDebugEnabled();
    private final TraceContext traceContext;
    private MethodDescriptor descriptor;
    /**
     * Config source for the record switches and length limits; set once in the constructor and
     * only read afterwards.
     */
    private volatile ProfilerConfig profilerConfig;

    /**
     * Instantiates a new cxf abstract invoker interceptor.
     *
     * @param traceContext the trace context
     * @param descriptor   the descriptor
     * @param config       the profiler config
     */
    public CxfAbstractInvokerIntercetor(TraceContext traceContext, MethodDescriptor descriptor, ProfilerConfig config) {
        this.traceContext = traceContext;
        this.profilerConfig = config;
        this.descriptor = descriptor;
    }

    /* (non-Javadoc)
     * @see com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor#before(java.lang.Object, java.lang.Object[])
     */
    @Override
    public void before(Object target, Object[] args) {
        // Method entry.
        if (isDebug) {
            logger.beforeInterceptor(target, args);
        }
    }

    /**
     * Does nothing when no trace is active on the current thread, so uninstrumented calls pay only
     * the debug check.
     */
    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

        // Method exit.
        if (isDebug) {
            logger.afterInterceptor(target, args);
        }

        // Get trace object.
        final Trace trace = traceContext.currentTraceObject();
        if (trace == null) {
            return;
        }

        final SpanEventRecorder recorder = trace.currentSpanEventRecorder();

        // Argument recording is off unless profiler.args.record.enable is set true in the config.
        if (recordArgsEnable()) {

            // args[3] : Object[] invokeMethodArgs
            if (args.length > 3) {
                // The fourth interceptor argument holds the invoked method's own arguments;
                // anything other than an Object[] is only logged.
                Object invokeMethodArgs = args[3];
                if (invokeMethodArgs instanceof Object[]) {
                    Object[] methodArgs = (Object[])invokeMethodArgs;
                    for (int i=0; i<methodArgs.length;i++) {
                        Object arg = methodArgs[i];
                        String strOfArg = ObjectUtil.toSimpleJSON(arg);
                        // An argument whose JSON exceeds the limit is skipped, not truncated;
                        // later arguments are still checked and keep their own index.
                        if (argsLengthLessThanMax(strOfArg.length())) {
                            // Keys are negative and one-based: argument 0 gets key -1 and name
                            // args[0], argument 2 gets key -3 and name args[2].
                            int key = 0 - (i+ 1);
                            AnnotationKey annotationKey = AnnotationKeyFactory.of(key,"args["+String.valueOf(i)+"]");
                            recorder.recordAttribute(annotationKey, strOfArg);
                        }
                    }
                } else {
                    logger.debug("invokeMthod not instanceof list");
                }
            }

        }

        // Return recording is a separate switch, so it works even when argument recording is off.
        if (recordReturnEnable()) {
            String str = ObjectUtil.toSimpleJSON(result);
            if (returnLengthLessThanMax(str.length())) {
                recorder.recordAttribute(AnnotationKey.RETURN_DATA, str);
            } else {
                logger.debug("return data string exceed max length.");
            }
        }

    }

    /**
     * The comparison is inclusive: with the fallback of 512, a 512-character string is recorded
     * and a 513-character one is not.
     */
    private boolean argsLengthLessThanMax(int length) {
        int maxLength = profilerConfig.readInt("profiler.args.out.maxlength", 512);
        return length <= maxLength;
    }

    private boolean returnLengthLessThanMax(int length) {
        int maxLength = profilerConfig.readInt("profiler.return.out.maxlength", 512);
        return length <= maxLength;
    }



    /**
     * Defaults to false, so nothing is recorded unless the config turns it on.
     */
    private boolean recordArgsEnable() {
        return profilerConfig.readBoolean("profiler.args.record.enable", false);
    }

    private boolean recordReturnEnable() {
        return profilerConfig.readBoolean("profiler.return.record.enable", false);
    }

}
