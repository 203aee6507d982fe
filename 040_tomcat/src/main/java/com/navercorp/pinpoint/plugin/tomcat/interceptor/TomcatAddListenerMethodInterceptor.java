/*
 * Traces calls to a method that adds a listener. before opens a trace block tagged as a Tomcat
 * method and records the method's API. after records any thrown exception and wraps the first
 * argument in the matching Trace listener. It then uses reflection to write that wrapper into the
 * target's declared field named listener. Both methods return at once when the thread has no raw
 * trace. When after finds a trace, it closes the block in finally, so the begin and end calls stay
 * paired.
 */
package com.navercorp.pinpoint.plugin.tomcat.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.tomcat.TomcatConstants;
import com.navercorp.pinpoint.plugin.tomcat.async.TraceAsyncListener;
import com.navercorp.pinpoint.plugin.tomcat.async.TraceReadListener;
import com.navercorp.pinpoint.plugin.tomcat.async.TraceWriteListener;

import java.lang.reflect.Field;

import javax.servlet.AsyncListener;
import javax.servlet.ReadListener;
import javax.servlet.WriteListener;

public class TomcatAddListenerMethodInterceptor implements AroundInterceptor {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    /**
     * The debug level is read once at construction, so later level changes don't affect logging in
     * before.
     */
    private final boolean isDebug = logger.isDebugEnabled();

    private final TraceContext traceContext;
    private final MethodDescriptor methodDescriptor;

    public TomcatAddListenerMethodInterceptor(TraceContext traceContext, MethodDescriptor methodDescriptor) {
        this.traceContext = traceContext;
        this.methodDescriptor = methodDescriptor;
    }

    @Override
    public void before(Object target, Object[] args) {
        if (isDebug) {
            logger.beforeInterceptor(target, args);
        }

        Trace trace = traceContext.currentRawTraceObject();
        if (trace == null) {
            return;
        }

        final SpanEventRecorder recorder = trace.traceBlockBegin(this.getClass(), target);
        recorder.recordServiceType(TomcatConstants.TOMCAT_METHOD);
        recorder.recordApi(methodDescriptor);
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        Trace trace = traceContext.currentRawTraceObject();
        if (trace == null) {
            return;
        }

        try {
            SpanEventRecorder recorder = trace.currentSpanEventRecorder();
            if (throwable != null) {
                recorder.recordException(throwable);
            }

            if (args[0] != null) {
                Object wrap = null;

                // The checks run in order with no else, so an argument that implements several
                // interfaces is wrapped as the last match: AsyncListener wins over WriteListener,
                // which wins over ReadListener. When nothing matches, wrap stays null.
                if (args[0] instanceof ReadListener) {
                    wrap = TraceReadListener.wrap((ReadListener) args[0]);
                }
                if (args[0] instanceof WriteListener) {
                    wrap = TraceWriteListener.wrap((WriteListener) args[0]);
                }
                if (args[0] instanceof AsyncListener) {
                    wrap = TraceAsyncListener.wrap((AsyncListener) args[0]);
                }

                // getDeclaredField looks only at the target's own class, not at its superclasses.
                // A missing field throws, and the catch below logs that at warn level.
                Field listener = target.getClass().getDeclaredField("listener");
                listener.setAccessible(true);
                Object orignal = listener.get(target);
                // The wrapper is written only when the field already holds a value, so an empty
                // field stays empty.
                if (orignal != null) {
                    listener.set(target, wrap);
                }
            }
        } catch (Throwable e) {
            if (logger.isWarnEnabled()) {
                logger.warn("AFTER. Caused: ", e);
            }
        } finally {
            trace.traceBlockEnd(this.getClass(), target);
        }
    }
}
