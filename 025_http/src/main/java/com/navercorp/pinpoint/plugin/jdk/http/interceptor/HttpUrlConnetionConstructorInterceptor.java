/*
 * Adds distributed-tracing headers to an HttpURLConnection after the intercepted call returns, and
 * records on the connection that it did so. The after() method first makes sure the connection
 * carries a UrlConnectionSpanEvent, creating and attaching one if needed. If the current thread
 * has a raw trace, it derives the next trace id and wraps the connection in a JDKRequest so
 * EgressSDKUtils can write the resource-ID and tracing headers. It then marks the span event as
 * having headers set and stores the next span id on it; before() does nothing.
 */
package com.navercorp.pinpoint.plugin.jdk.http.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.EgressSDKUtils;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.ISDKRequest;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScope;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.plugin.jdk.http.JdkHttpPluginConfig;
import com.navercorp.pinpoint.plugin.jdk.http.JdkHttpSpanEventAccessor;
import com.navercorp.pinpoint.plugin.jdk.http.UrlConnectionSpanEvent;

import java.net.HttpURLConnection;

public class HttpUrlConnetionConstructorInterceptor implements AroundInterceptor {

    static final PLogger LOGGER = PLoggerFactory.getLogger(HttpUrlConnectionInterceptor.class);

    private final boolean isDebug = LOGGER.isDebugEnabled();

    private final TraceContext traceContext;

    private final MethodDescriptor descriptor;
    private final InterceptorScope scope;


    final private boolean param;


    public HttpUrlConnetionConstructorInterceptor(TraceContext traceContext, MethodDescriptor descriptor, InterceptorScope scope) {
        this.traceContext = traceContext;
        this.descriptor = descriptor;
        this.scope = scope;
        // The param flag is read once from the profiler config when the interceptor is built, so
        // later config changes are not seen.
        JdkHttpPluginConfig config = new JdkHttpPluginConfig(traceContext.getProfilerConfig());
        this.param = config.isParam();
    }

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // The cast requires the target to be an HttpURLConnection; any other type throws
        // ClassCastException before anything else runs.
        final HttpURLConnection request = (HttpURLConnection) target;
        UrlConnectionSpanEvent internalSpanEvent = null;
        // The span event is stored on the connection itself, so later interceptors on the same
        // connection find this same instance instead of creating a new one.
        if (target instanceof JdkHttpSpanEventAccessor) {
            internalSpanEvent = ((JdkHttpSpanEventAccessor) target)._$PINPOINT$_getInternalSpanEvent();
            if (internalSpanEvent == null) {
                internalSpanEvent = new UrlConnectionSpanEvent();
                ((JdkHttpSpanEventAccessor) target)._$PINPOINT$_setInternalSpanEvent(internalSpanEvent);
            }
        }

        // propagate trace if present
        Trace trace = traceContext.currentRawTraceObject();
        // With no trace, no headers are written, but a newly created span event stays attached to
        // the connection.
        if (trace == null) {
            return;
        }
        // The next trace id supplies the child span id that goes out in the headers and is kept on
        // the span event below.
        TraceId nextId = trace.getTraceId().getNextTraceId();


        final ISDKRequest sdkRequest = new JDKRequest(request);
        EgressSDKUtils.addResourceIDHeaderEvenWithNoTrace(this.traceContext, sdkRequest);
        EgressSDKUtils.addRelevantHeadersToRequestForTracing(trace, this.traceContext, sdkRequest, nextId);
        // The span event is null only when the target does not implement JdkHttpSpanEventAccessor.
        if (internalSpanEvent != null) {
            internalSpanEvent.setPpHeadersSet();
            internalSpanEvent.setNextSpanId(nextId.getSpanId());
        }

    }
}
