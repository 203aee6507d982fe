/*
 * After a dispatch call returns, it records a convergence RPC name on the current trace's span.
 * The name is built from the request's context path plus the Spring MVC best-matching handler
 * pattern. Requests whose URI the converge listener rejects are skipped, as are calls with no
 * matched pattern or no active trace. The before hook does nothing.
 */
package com.navercorp.pinpoint.plugin.spring.web.interceptor;

import com.navercorp.pinpoint.bootstrap.config.listener.SpringUrlConvergeListener;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor1;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.HandlerMapping;

public class DispatchServletInterceptor implements AroundInterceptor1 {

    private final TraceContext traceContext;

    public DispatchServletInterceptor(TraceContext traceContext, MethodDescriptor methodDescriptor) {
        this.traceContext = traceContext;
    }

    @Override
    public void before(Object target, Object arg0) {
    }

    @Override
    public void after(Object target, Object arg0, Object result, Throwable throwable) {
        if (arg0 instanceof HttpServletRequest) {
            HttpServletRequest request = (HttpServletRequest) arg0;
            String uri = request.getRequestURI();
            // A false result from the shared converge listener ends the call, so no name is
            // recorded for this URI.
            if (!SpringUrlConvergeListener.getSingleton().converge(uri)) {
                return;
            }
            Object bestMatchingPattern = request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
            // The attribute is absent when no handler mapping matched, and then nothing is
            // recorded.
            if (bestMatchingPattern != null) {
                final Trace trace = this.traceContext.currentTraceObject();
                if (null != trace) {
                    SpanRecorder spanRecorder = trace.getSpanRecorder();
                    final String contextPath = request.getContextPath();
                    // A null context path counts as empty. For example, context path "/shop" and
                    // pattern "/items/{id}" give "/shop/items/{id}".
                    final String rpcName = (contextPath == null ? "" : contextPath) + bestMatchingPattern.toString();
                    spanRecorder.recordConvergenceRpcName(rpcName);
                }
            }
        }
    }

}
