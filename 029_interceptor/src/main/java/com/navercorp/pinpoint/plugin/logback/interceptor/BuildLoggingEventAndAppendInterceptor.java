/*
 * Prints error-level logging calls to standard output as one line carrying the current trace id.
 * before() does nothing; after() reads the level, message and throwable of a six-argument call
 * from fixed argument positions, joins them with "|", cuts and flattens the line and prints it.
 * Any exception thrown while building the line is caught and ignored, so the line is dropped and
 * nothing reaches the caller.
 */
package com.navercorp.pinpoint.plugin.logback.interceptor;

import ch.qos.logback.classic.Level;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.plugin.logback.utils.Throwables;

@Deprecated
public class BuildLoggingEventAndAppendInterceptor implements AroundInterceptor {
    private final TraceContext traceContext;

    public BuildLoggingEventAndAppendInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        this.traceContext = traceContext;
    }

    public void before(Object target, Object[] args) {
    }

    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        try {
            if(args.length==6){ //ch.qos.logback.classic.Logger.buildLoggingEventAndAppend
                if(args[2] instanceof Level) { //args[2]  level
                    Level level = (Level) args[2];
                    // Levels are compared by their integer value, so only ERROR passes and WARN,
                    // INFO and DEBUG calls print nothing.
                    if (level.toInteger().equals(Level.ERROR_INTEGER)) {
                        String msg = args[3].toString();
                        String output = "\"trace_id\":\"";

                        final Trace trace = traceContext.currentTraceObject();
                        if (trace != null) {
                            // With a trace the line begins "trace_id":"<id>"|, and without one it
                            // begins "trace_id":""|, followed by the message.
                            output += trace.getTraceId().getEagleEyeTraceId() + "\"|";
                        } else {
                            output += "\"|";
                        }

                        output += msg;

                        if (args[5] != null) {
                            Throwable e = (Throwable) args[5];
                            final String expStr = Throwables.getStackTraceAsString(e);
                            output += "|" + expStr;
                        }
                        // A 600-character line keeps its first 511 characters, while a line of
                        // exactly 512 stays whole.
                        if (output.length() > 512) {
                            output = output.substring(0, 511);
                        }
                        // Each newline becomes one "|", so the length stays the same and a stack
                        // trace prints on a single line.
                        output = output.replaceAll("\n", "|");
                        System.out.println(output);
                    }
                }
            }
        } catch (Throwable e) {
        }
    }
}
