/*
 * Echoes logback events to standard output when the process runs under Docker or containerd and
 * Loki output is enabled. after() takes the ILoggingEvent passed to the intercepted call and drops
 * it unless the switch for its level is on. It then asks the TraceContext for a permit. With a
 * permit it prints a line of the form "date level logger "trace_id":"id" - message |stack", cut to
 * the configured maximum. Without one it counts the discard in static state shared by all
 * instances and prints a summary at most once per 60-second window. Any exception is caught and
 * ignored.
 */
package com.navercorp.pinpoint.plugin.logback.interceptor;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.logback.utils.Throwables;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CallAppendersInterceptor implements AroundInterceptor {
    private final TraceContext traceContext;
    private final ProfilerConfig profilerConfig;

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    private static final String EMPTY_STRING = "";

    private static final String LOKI_TRACE_ID_KEY = "trace_id";

    /**
     * Start of the current discard window in epoch milliseconds, set when the class loads and read
     * and written only under the class lock.
     */
    public static long timestamp = System.currentTimeMillis();

    public static long discardLogCount = 0;

    public CallAppendersInterceptor(TraceContext traceContext, MethodDescriptor descriptor,final ProfilerConfig profilerConfig) {
        this.traceContext = traceContext;
        this.profilerConfig = profilerConfig;
    }

    public void before(Object target, Object[] args) {
    }

    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        try {
            // Output is allowed only when at least one of the two environment flags is set.
            if(!profilerConfig.isDockerEnv() && !profilerConfig.isContainerdEnv()){  //loki switch
                return;
            }
            if(!profilerConfig.isLokiEnable()){  //loki switch
                return;
            }

            if(args==null || args.length!=1 || !(args[0] instanceof ILoggingEvent)){ //只有一个ILoggingEvent参数
                return;
            }

            ILoggingEvent iLoggingEvent = (ILoggingEvent) args[0];

            Level level = iLoggingEvent.getLevel();

            // The event continues only if its level is ERROR, INFO, WARN or DEBUG and that level's
            // switch is on, so a WARN event needs isLokiWarnEnable, and TRACE events always return
            // here.
            if((!level.toInteger().equals(Level.ERROR_INTEGER) || !profilerConfig.isLokiErrorEnable()) &&

                    (!level.toInteger().equals(Level.INFO_INTEGER) || !profilerConfig.isLokiInfoEnable()) &&
                (!level.toInteger().equals(Level.WARN_INTEGER) || !profilerConfig.isLokiWarnEnable()) &&
                (!level.toInteger().equals(Level.DEBUG_INTEGER) || !profilerConfig.isLokiDebugEnable())){
                return;
            }
            // When no permit is granted, the event is counted in the discard branch instead of
            // being printed.
            if(traceContext.tryLokiAcquire()) {  //取走一个掉令牌的许可证
                Long timestampLong = iLoggingEvent.getTimeStamp();
                String className = iLoggingEvent.getLoggerName();
                String msg = iLoggingEvent.getFormattedMessage();

                // Each call creates its own formatter because SimpleDateFormat instances cannot be
                // shared safely across threads; dates use the default time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String output = dateFormat.format(new Date(timestampLong)) + " " + level.levelStr + " " + className + " \"" + LOKI_TRACE_ID_KEY + "\":\"";

                final Trace trace = traceContext.currentTraceObject();
                if (trace != null) {
                    // Without a current trace the quotes stay empty, giving "trace_id":"".
                    output += trace.getTraceId().getEagleEyeTraceId();
                }
                output += "\"";
                output += " - " + msg;

                // A stack trace is added only for a ThrowableProxy; if its throwable is null, a
                // bare " |" is still appended.
                if (iLoggingEvent.getThrowableProxy() instanceof ThrowableProxy) {
                    Throwable e = ((ThrowableProxy) iLoggingEvent.getThrowableProxy()).getThrowable();
                    String expStr = EMPTY_STRING;
                    if (null != e) {
                        expStr = Throwables.getStackTraceAsString(e);
                    }
                    output += " |" + expStr;
                }
                // A maximum of 512 cuts the line to 512 characters. A maximum below 0 makes
                // substring throw, and the catch drops the line.
                if (output.length() > profilerConfig.getLokiMaxLength()) {
                    output = output.substring(0, profilerConfig.getLokiMaxLength());
                }
                // This runs after the cut, and each newline becomes one character, so the length
                // is unchanged.
                output = output.replaceAll("\n", "|");
                System.out.println(output);
            }else{
                String logContent = null;
                // The count and the window start are static, so they are updated together under
                // the class lock.
                synchronized (CallAppendersInterceptor.class) {
                    long ts = System.currentTimeMillis();
                    discardLogCount++;
                    // Each summary reports the discards of its window; the count restarts with it.
                    if((ts - timestamp) >= 60000){
                        // With a window start of 1000 and ts of 61000 the difference is exactly
                        // 60000, so the summary includes this discard and the window restarts at
                        // 61000.
                        logContent = "Discard " + discardLogCount + " logs from " + timestamp + " to " + ts;
                        timestamp = ts;
                        discardLogCount = 0;
                    }
                }
                // The summary is printed and logged after the lock is released, so output does not
                // hold up other threads.
                if (logContent != null) {
                    System.out.println(logContent);
                    logger.warn(logContent);
                }
            }
        } catch (Throwable e) {
        }
    }
}
