/*
 * After each appender call, when the profiler runs under Docker or containerd with Loki enabled,
 * takes the single LogEvent argument and, if its level is ERROR, INFO, WARN or DEBUG with that
 * level's switch on, writes it as one stdout line carrying the current trace id. Each line needs a
 * permit from traceContext.tryLokiAcquire. Refused events only increment a static discard counter
 * shared by all instances, which is reported at most once a minute. before does nothing, and any
 * Throwable in after is swallowed so it never reaches the caller.
 */
package com.navercorp.pinpoint.plugin.log4j2.interceptor;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.log4j2.utils.Throwables;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;

public class CallAppendersInterceptor implements AroundInterceptor {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    private final TraceContext traceContext;
    private final ProfilerConfig profilerConfig;

    private static final String EMPTY_STRING = "";
    private static final String LOKI_TRACE_ID_KEY = "trace_id";

    /**
     * Start of the current discard window, initialised at class load; read and reset only under
     * the class lock in after.
     */
    public static long timestamp = System.currentTimeMillis();
    public static long discardLogCount = 0;

    public CallAppendersInterceptor(TraceContext traceContext, MethodDescriptor descriptor, ProfilerConfig profilerConfig) {
        this.traceContext = traceContext;
        this.profilerConfig = profilerConfig;
    }
    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        try {
            if (!profilerConfig.isDockerEnv() && !profilerConfig.isContainerdEnv()) {
                return;
            }
            // Only a one-argument call whose argument is a LogEvent goes on.
            if (!profilerConfig.isLokiEnable() || args == null || args.length != 1 || (!(args[0] instanceof LogEvent))) {
                return;
            }

            LogEvent logEvent = (LogEvent) args[0];
            Level level = logEvent.getLevel();
            // The empty branches only select accepted levels; any other level, such as TRACE or
            // FATAL, or one whose switch is off, reaches the final else and returns.
            if (level.intLevel() == Level.ERROR.intLevel() && profilerConfig.isLokiErrorEnable()) {

            } else if (level.intLevel() == Level.INFO.intLevel() && profilerConfig.isLokiInfoEnable()) {

            } else if (level.intLevel() == Level.WARN.intLevel() && profilerConfig.isLokiWarnEnable()) {

            } else if (level.intLevel() == Level.DEBUG.intLevel() && profilerConfig.isLokiDebugEnable()) {

            } else {
                return;
            }

            // Each emitted line consumes one permit; without one the event is counted as discarded
            // instead of printed.
            boolean lokiAcquireResult = traceContext.tryLokiAcquire();
            if (lokiAcquireResult) {
                Long timestampLong = logEvent.getTimeMillis();
                String className = logEvent.getLoggerName();
                String msg = logEvent.getMessage().getFormattedMessage();

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String output = dateFormat.format(new Date(timestampLong));
                // The line reads date and time, level, logger name, then "trace_id": followed by
                // the quoted id, with empty quotes when no trace is active.
                output += (" " + level.toString() + " " + className + " \"" + LOKI_TRACE_ID_KEY + "\":");

                output += "\"";
                Trace trace = traceContext.currentTraceObject();
                if (trace != null) {
                    output += trace.getTraceId().getEagleEyeTraceId();
                }
                output += "\"";

                output += (" - " + msg);

                Throwable e = logEvent.getThrown();
                String expStr = EMPTY_STRING;
                if (e != null) {
                    expStr = Throwables.getStackTraceAsString(e);
                }
                // The separator is added even without a throwable, so such lines end in " |".
                output += (" |" + expStr);

                // Truncation runs before newline replacement, which swaps one character for one,
                // so the limit still holds; a stack trace past the limit is cut off.
                if (output.length() > profilerConfig.getLokiMaxLength()) {
                    output = output.substring(0, profilerConfig.getLokiMaxLength());
                }
                output = output.replaceAll("\n", "|");

                System.out.println(output);
                return;
            } else {
                String logContent = null;
                // The class lock is needed because the counter and window are static and shared
                // across instances; printing happens after the lock is released.
                synchronized (CallAppendersInterceptor.class) {
                    long curTime = System.currentTimeMillis();
                    discardLogCount ++;
                    // Reports at most once per 60 000 ms: with timestamp 0 and curTime 60000 it
                    // prints, then the window and its count restart at 60000.
                    if (curTime - timestamp >= 60000) {
                        logContent = "Discard " + discardLogCount + " logs from " + timestamp + " to " + curTime;
                        timestamp = curTime;
                        discardLogCount = 0;
                    }
                }
                if (logContent != null) {
                    System.out.println(logContent);
                    logger.warn(logContent);
                }
                return;
            }
        } catch (Throwable t) {
            // do nothing.
        }
    }
}
