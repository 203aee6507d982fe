package com.navercorp.pinpoint.plugin.dubbo.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.plugin.request.RequestTraceWriter;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;

import org.apache.dubbo.remoting.exchange.Request;

/**
 * After a Request is written, opens a trace block for the trace stored under its id. The entry
 * stays in the map until the read interceptor removes it and ends the block, or the request's
 * future completes without a response (timeout, failed write, closed channel).
 */
public class ApacheDubboNetty4ChannelHandlerWriteInterceptor implements AroundInterceptor {

    private final MethodDescriptor descriptor;
    private final TraceContext traceContext;

    private RequestTraceWriter requestTraceWriter;

    protected final PLogger logger = PLoggerFactory.getLogger(ApacheDubboNetty4ChannelHandlerWriteInterceptor.class);

    public ApacheDubboNetty4ChannelHandlerWriteInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        this.descriptor = descriptor;
        this.traceContext = traceContext;
        this.requestTraceWriter = new RequestTraceWriter(this.traceContext);
    }

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        Trace trace = null;
        ChannelHandlerContext ctx = (ChannelHandlerContext) args[0];
        // The map is read outside the try. A null map only fails at get below, where the catch
        // logs it.
        Map<Long, Trace> requestId2TraceMap = ctx.channel().attr(ApacheDubboNetty4ChannelInterceptor.ARMS_TRACE_ATTR).get();
        try {
            if (args[1] != null && args[1] instanceof Request) {
                Request message = (Request) args[1];
                Long mid = message.getId();
                trace = requestId2TraceMap.get(mid);
            }
        } catch (Throwable t) {
            logger.warn("[ApacheDubboNetty4ChannelHandlerWriteInterceptor]apache dubbo trace after meet error:{}", t);
        }

        // The begin runs outside the try, only once a trace was found and the write succeeded, so
        // errors from it are not caught here.
        if (trace != null && throwable == null) {
            trace.traceBlockBegin(this.getClass(), target);
        }
    }

}
