/*
 * Closes the agent-side record of an OpenTelemetry span after the SDK's endInternal returns. It
 * reverses what StartSpanInterceptor did: it ends the span event block, pops the recorder stack
 * and leaves the shared scope. It then detaches and closes the trace once that scope is no longer
 * active.
 */
package com.navercorp.pinpoint.plugin.opentelemetry.Interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.scope.TraceScope;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.plugin.opentelemetry.OpenTelemetryConstants;

public class EndSpanInterceptor implements AroundInterceptor {
    private TraceContext traceContext;

    private MethodDescriptor methodDescriptor;

    public EndSpanInterceptor(TraceContext traceContext, MethodDescriptor methodDescriptor) {
        this.traceContext = traceContext;
        this.methodDescriptor = methodDescriptor;
    }

    @Override
    public void before(Object target, Object[] args) {

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

        Trace trace = this.traceContext.currentRawTraceObject();
        if (trace == null) {
            return;
        }

        trace.traceBlockEnd(getClass(), target);

        // Undoes the putOtStack done when this span started.
        trace.getTraceId().popOtStack();
        TraceScope otScope = trace.getScope(OpenTelemetryConstants.OPENTELEMETRY_SCOPE);
        if (otScope != null) {
            if (otScope.canLeave()) {
                otScope.leave();
            }

            // Removal and close happen only at the end call that finds the scope inactive; until
            // then the trace stays current for the spans still open.
            if (!otScope.isActive()) {
                this.traceContext.removeTraceObject();
                trace.close();
            }
        }
    }
}
