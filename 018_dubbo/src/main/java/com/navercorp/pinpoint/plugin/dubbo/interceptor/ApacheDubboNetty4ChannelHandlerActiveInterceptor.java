/*
 * Makes sure a Netty channel carries a request-id-to-trace map under ARMS_TRACE_ATTR before
 * traffic flows, so the send, encode, write and read interceptors find one. The map is created
 * only when Dubbo tracing is enabled; after does nothing.
 */
package com.navercorp.pinpoint.plugin.dubbo.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.ConcurrentHashMap;

public class ApacheDubboNetty4ChannelHandlerActiveInterceptor implements AroundInterceptor {

    private final TraceContext traceContext;

    protected final PLogger logger = PLoggerFactory.getLogger(ApacheDubboNetty4ChannelHandlerActiveInterceptor.class);

    public ApacheDubboNetty4ChannelHandlerActiveInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        this.traceContext = traceContext;
    }

    @Override
    public void before(Object target, Object[] args) {
        if (!MicroServiceConfig.isMseDubboTraceEnbale()) {
            return;
        }
        ChannelHandlerContext ctx = (ChannelHandlerContext) args[0];
        // setIfAbsent keeps an existing map if this runs again for the same channel. A concurrent
        // map is used because entries are added on send and removed on read and on future
        // completion, which need not happen on one thread.
        ctx.channel().attr(ApacheDubboNetty4ChannelInterceptor.ARMS_TRACE_ATTR).setIfAbsent(new ConcurrentHashMap<Long, Trace>());
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

    }
}
