/*
 * Instruments a single-node com.lambdaworks Lettuce connect call whose second argument is the
 * RedisURI. before opens a trace block when a trace is current. after first stamps the returned
 * connection, through EndPointAccessor, with that URI's host and port string. Only then, if a
 * trace is current, does it record the LETTUCE span event and close the block. Command
 * interceptors later read the stamped string back from the connection to fill their destination.
 */
package com.alibaba.arms.apm.plugin.redis.lettuce.interceptor;

import com.alibaba.arms.apm.plugin.redis.lettuce.EndPointAccessor;
import com.alibaba.arms.apm.plugin.redis.lettuce.LettuceConstants;
import com.lambdaworks.redis.RedisURI;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor3;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.plugin.util.HostAndPort;

public class LettuceConnectInterceptor implements AroundInterceptor3 {
    private PLogger logger = PLoggerFactory.getLogger(this.getClass());

    private TraceContext traceContext;
    private MethodDescriptor descriptor;

    public LettuceConnectInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        this.traceContext = traceContext;
        this.descriptor = descriptor;
    }

    @Override
    public void before(Object target, Object arg0, Object arg1, Object arg2) {
        final Trace trace = traceContext.currentTraceObject();
        if (trace == null) {
            return;
        }
        // Matched by traceBlockEnd in after, which likewise runs only when a trace is current, so
        // blocks stay balanced as long as both hooks see the same trace.
        trace.traceBlockBegin();
    }

    @Override
    public void after(Object target, Object arg0, Object arg1, Object arg2, Object result, Throwable throwable) {
        // This stays empty when the result lacks EndPointAccessor, and the destination id is then
        // blank. The connection gets its endpoint inside a trace or not, so later command events
        // can report it.
        String endpoint = "";
        if (result instanceof EndPointAccessor && arg1 instanceof RedisURI) {
            RedisURI uri = (RedisURI) arg1;
            endpoint = HostAndPort.toHostAndPortString(uri.getHost(), uri.getPort());
            ((EndPointAccessor) result)._$PINPOINT$_setEndPoint(endpoint);
        }
        // The trace is fetched after the stamping so that untraced connects still get their
        // endpoint.
        final Trace trace = traceContext.currentTraceObject();
        if (trace == null) {
            return;
        }

        try {
            RedisURI redisURI = (RedisURI) arg1;
            final SpanEventRecorder recorder = trace.currentSpanEventRecorder();
            recorder.recordApi(descriptor);
            recorder.recordException(throwable);
            recorder.recordServiceType(LettuceConstants.LETTUCE);
            // For a URI with host h and port 6379, the host and port string becomes the
            // destination id, while the endpoint below records only h.
            recorder.recordDestinationId(endpoint);
            recorder.recordEndPoint(redisURI.getHost());
        } finally {
            // Placed in finally so that the block opened in before is closed even when recording
            // throws.
            trace.traceBlockEnd();
        }
    }
}
