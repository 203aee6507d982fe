/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): base of an interceptor that names a server request by
 * the web framework's matched pattern ("GET /users/{id}" rather than "/users/42"). Before the call, when a trace runs and
 * the subclass finds a pattern, the span's converged rpc name becomes the HTTP method and pattern (unless the host's
 * converge settings, SpringUrlConvergeListener, keep the name of the URI the span was recorded with), and the same goes
 * into the response's transaction type header.
 */
package com.navercorp.pinpoint.bootstrap.interceptor.scope;

import com.navercorp.pinpoint.bootstrap.config.listener.SpringUrlConvergeListener;
import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;
import com.navercorp.pinpoint.profiler.stub.Frame;

public abstract class BaseStemmingInterceptor implements AroundInterceptor {

    private final PLogger logger = PLoggerFactory.getLogger(BaseStemmingInterceptor.class);
    protected final TraceContext traceContext;
    protected final MethodDescriptor methodDescriptor;

    protected BaseStemmingInterceptor(TraceContext traceContext, MethodDescriptor methodDescriptor) {
        this.traceContext = traceContext;
        this.methodDescriptor = methodDescriptor;
    }

    @Override
    public void before(Object target, Object[] args) {
        final Trace trace = traceContext.currentTraceObject();
        if (trace == null) {
            return;
        }
        try {
            final String pattern = getTechBasedTxType(target, args);
            if (pattern == null) {
                return;
            }
            final String method = getHttpMethodFromRequest(target, args);
            final String txType = method == null ? pattern : method + " " + pattern;
            final Frame span = (Frame) trace.getSpanRecorder();
            if (SpringUrlConvergeListener.getSingleton().converge(span.getRpcName())) {
                span.recordConvergenceRpcName(txType);
            }
            setHeaderInResponse(target, args, Header.HTTP_TX_TYPE.toString(), txType);
        } catch (Throwable th) {
            logger.warn("BEFORE. Caused:{}", th.getMessage(), th);
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
    }

    /** the framework's matched pattern for the request, or null */
    public abstract String getTechBasedTxType(Object target, Object[] args);

    public abstract String getHttpMethodFromRequest(Object target, Object[] args);

    protected abstract void setHeaderInResponse(Object target, Object[] args, String name, String value);
}
