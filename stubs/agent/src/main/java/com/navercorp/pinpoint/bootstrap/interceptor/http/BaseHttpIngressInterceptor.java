/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): base of an interceptor on a server's handling of an
 * HTTP request (args[0] is the request). When no trace runs yet and the subclass names the request
 * (getRequestURLFromRequest), before() starts a trace from the request's trace headers (RequestTraceReader; a new
 * trace's transaction type is the HTTP method and that name) and records
 * that name, the URL, client address, parent application and API; after() ends it. In either case after() writes the
 * transaction type into the response (setHeadersInResponse). The subclass reads the request.
 */
package com.navercorp.pinpoint.bootstrap.interceptor.http;

import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;
import com.navercorp.pinpoint.bootstrap.plugin.RequestTrace;
import com.navercorp.pinpoint.bootstrap.plugin.arms.RequestTraceProxy;
import com.navercorp.pinpoint.bootstrap.plugin.request.RequestTraceReader;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.trace.ServiceTypeFactory;
import com.navercorp.pinpoint.common.trace.ServiceTypeProperty;

import java.util.Enumeration;

public abstract class BaseHttpIngressInterceptor<T> implements AroundInterceptor {

    public static final ServiceType HTTP_SERVER = ServiceTypeFactory.of(1010, "HTTP_SERVER", ServiceTypeProperty.RECORD_STATISTICS);

    private final PLogger logger = PLoggerFactory.getLogger(BaseHttpIngressInterceptor.class);
    private final ThreadLocal<Trace> startedTrace = new ThreadLocal<>();
    protected final TraceContext traceContext;
    protected final MethodDescriptor methodDescriptor;
    private final RequestTraceReader requestTraceReader;

    protected BaseHttpIngressInterceptor(TraceContext traceContext, MethodDescriptor methodDescriptor) {
        this.traceContext = traceContext;
        this.methodDescriptor = methodDescriptor;
        this.requestTraceReader = new RequestTraceReader(traceContext);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void before(Object target, Object[] args) {
        if (traceContext.currentRawTraceObject() != null || args == null || args.length == 0) {
            return;
        }
        try {
            final String rpcName = getRequestURLFromRequest(target, args);
            if (rpcName == null) {
                return;
            }
            final T request = (T) args[0];
            final RequestTraceProxy headers = new RequestTraceProxy(new RequestTrace() {
                @Override
                public String getHeader(String name) {
                    return BaseHttpIngressInterceptor.this.getHeader(request, name);
                }

                @Override
                public void setHeader(String name, String value) {
                }

                @Override
                public Enumeration getHeaderNames() {
                    return null;
                }
            });
            final String method = extractRequestMethod(request);
            final Trace trace = requestTraceReader.read(method == null ? rpcName : method + " " + rpcName, headers);
            if (trace == null) {
                return;
            }
            startedTrace.set(trace);
            if (!trace.canSampled()) {
                return;
            }
            final SpanRecorder recorder = trace.getSpanRecorder();
            recorder.recordServiceType(HTTP_SERVER);
            recorder.recordApi(methodDescriptor);
            recorder.recordRpcName(rpcName);
            final String url = extractURL(request);
            if (url != null) {
                recorder.recordAttribute(AnnotationKey.HTTP_URL, url);
            }
            final String srcIp = extractSrcIp(request);
            if (srcIp != null) {
                recorder.recordRemoteAddress(srcIp);
            }
            final String parentApplication = headers.getParentApplication();
            if (!recorder.isRoot() && parentApplication != null) {
                recorder.recordParentApplication(parentApplication);
            }
        } catch (Throwable th) {
            logger.warn("BEFORE. Caused:{}", th.getMessage(), th);
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        final Trace trace = traceContext.currentRawTraceObject();
        if (trace == null) {
            return;
        }
        final boolean started = startedTrace.get() == trace;
        try {
            if (trace.canSampled() && trace.getTxType() != null) {
                setHeadersInResponse(target, args, Header.HTTP_TX_TYPE.toString(), trace.getTxType(), result);
            }
            if (started && throwable != null && trace.canSampled()) {
                trace.getSpanRecorder().recordException(throwable);
            }
        } catch (Throwable th) {
            logger.warn("AFTER. Caused:{}", th.getMessage(), th);
        } finally {
            if (started) {
                startedTrace.remove();
                traceContext.removeTraceObject();
                trace.close();
            }
        }
    }

    protected abstract String getHeader(T request, String name);

    protected abstract String extractSrcIp(T request);

    protected abstract String extractRequestMethod(T request);

    protected abstract String extractURL(T request);

    public abstract String getRequestURLFromRequest(Object target, Object[] args);

    public abstract String getHttpMethodFromRequest(Object target, Object[] args);

    public abstract void setHeadersInResponse(Object target, Object[] args, String name, String value, Object result);
}
