/*
 * before starts a trace from the request's URI and headers and keeps it in a thread local, and
 * after ends that same trace, records the response status and unbinds the trace from the thread. A
 * second thread local counts re-entrant calls made while the started trace is active, so only the
 * outermost after closes it. A trace that is created but not sampled is still kept, so after still
 * removes and closes it.
 */
package com.navercorp.pinpoint.plugin.jetty.interceptor;

import com.navercorp.pinpoint.bootstrap.config.Filter;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.plugin.RequestTrace;
import com.navercorp.pinpoint.bootstrap.plugin.arms.RequestTraceProxy;
import com.navercorp.pinpoint.bootstrap.plugin.request.RequestTraceReader;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.plugin.jetty.JettyConstants;

import java.util.Enumeration;

import org.eclipse.jetty.server.Request;

/**
 * Traces the handling of an inbound request as a server span, with the server method's span event open while it runs.
 * The target is the connection or channel that handles the request (it has getRequest()); the subclass tells the
 * response status it kept. A request whose URI the exclude filter matches, or one that arrives while a trace runs, is
 * not traced.
 */
public abstract class AbstractHandleInterceptor implements AroundInterceptor {

    protected final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    private final TraceContext traceContext;
    private final MethodDescriptor descriptor;
    private final Filter<String> excludeFilter;
    private final RequestTraceReader requestTraceReader;
    /**
     * The trace this interceptor started on the current thread; set only once read returns a
     * trace, and cleared by the outermost after.
     */
    private final ThreadLocal<Trace> started = new ThreadLocal<Trace>();
    /**
     * Number of nested entries under the started trace, null when there are none.
     */
    private final ThreadLocal<Integer> nested = new ThreadLocal<Integer>();

    public AbstractHandleInterceptor(TraceContext traceContext, MethodDescriptor descriptor, Filter<String> excludeFilter) {
        this.traceContext = traceContext;
        this.descriptor = descriptor;
        this.excludeFilter = excludeFilter;
        this.requestTraceReader = new RequestTraceReader(traceContext);
    }

    /** the response status kept for the target, 0 when none is known */
    public abstract int getStatus(Object target);

    @Override
    public void before(Object target, Object[] args) {
        // A trace already bound to the thread means either a nested call of this handler or a
        // request met inside some other trace; only the first case is counted, and neither starts
        // a new trace.
        if (traceContext.currentRawTraceObject() != null) {
            if (started.get() != null) {
                final Integer depth = nested.get();
                nested.set(depth == null ? 1 : depth + 1);
            }
            return;
        }
        try {
            final Request request = JettyInterceptorUtils.getRequest(target);
            // With no request, or a URI the filter matches, the thread is left untouched, so after
            // finds no started trace and does nothing.
            if (request == null || excludeFilter.filter(request.getRequestURI())) {
                return;
            }
            final RequestTraceProxy headers = new RequestTraceProxy(new RequestTrace() {
                @Override
                public String getHeader(String name) {
                    return request.getHeader(name);
                }

                @Override
                public void setHeader(String name, String value) {
                }

                @Override
                public Enumeration getHeaderNames() {
                    return request.getHeaderNames();
                }
            });
            // The reader may return null, in which case no trace is started.
            final Trace trace = requestTraceReader.read(request.getRequestURI(), headers);
            if (trace == null) {
                return;
            }
            // Kept before the sampling check so that an unsampled trace is still removed and
            // closed in after.
            started.set(trace);
            if (!trace.canSampled()) {
                return;
            }
            final SpanRecorder recorder = trace.getSpanRecorder();
            recorder.recordServiceType(JettyConstants.JETTY);
            recorder.recordApi(descriptor);
            recorder.recordRpcName(request.getRequestURI());
            recorder.recordEndPoint(request.getServerName() + ":" + request.getServerPort());
            recorder.recordRemoteAddress(request.getRemoteAddr());
            recorder.recordAcceptorHost(request.getHeader("Host"));
            final String parentApplication = headers.getParentApplication();
            // A root span has no caller, so the parent application is recorded only on a span
            // continued from another application.
            if (!recorder.isRoot() && parentApplication != null) {
                recorder.recordParentApplication(parentApplication);
            }
            // the server method's span event, on which the framework interceptors under it record
            final SpanEventRecorder event = trace.traceBlockBegin();
            event.recordServiceType(JettyConstants.JETTY);
            event.recordApi(descriptor);
        } catch (Throwable t) {
            logger.warn("BEFORE. Caused: " + t.getMessage(), t);
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        final Trace trace = started.get();
        if (trace == null) {
            return;
        }
        // Example: the outer before starts the trace and the inner before sets depth 1; the inner
        // after removes the counter and returns, and the outer after then sees null and ends the
        // trace.
        final Integer depth = nested.get();
        if (depth != null) {
            if (depth > 1) {
                nested.set(depth - 1);
            } else {
                nested.remove();
            }
            return;
        }
        started.remove();
        try {
            if (trace.canSampled()) {
                // Closes the span event opened in before, ahead of the span-level fields written
                // next.
                trace.traceBlockEnd();
                final SpanRecorder recorder = trace.getSpanRecorder();
                final int status = getStatus(target);
                // 0 means no status was kept, so nothing is recorded; a 503 is recorded and also
                // marks the span as an error, while a 404 is only recorded.
                if (status > 0) {
                    recorder.recordAttribute(AnnotationKey.HTTP_STATUS_CODE, status);
                    if (status >= 500) {
                        recorder.recordError();
                    }
                }
                recorder.recordException(throwable);
            }
        } catch (Throwable t) {
            logger.warn("AFTER. Caused: " + t.getMessage(), t);
        } finally {
            // Runs on every path past this point, so the thread is unbound from the trace and the
            // trace is closed even when recording fails.
            traceContext.removeTraceObject();
            trace.close();
        }
    }
}
