package com.navercorp.pinpoint.plugin.dubbo.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.plugin.request.RequestTraceWriter;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.lang.reflect.Field;
import java.util.Map;

import org.apache.dubbo.remoting.exchange.Request;
import org.apache.dubbo.remoting.exchange.support.DefaultFuture;

/**
 * On send, records which trace issued each Request by storing it in the channel's map under the
 * request id. The encoder, write and read interceptors look the trace up by that id. The entry is removed when the
 * response is read or the request's future completes.
 */
public class ApacheDubboNetty4ChannelInterceptor implements AroundInterceptor {

    private final MethodDescriptor descriptor;
    private final TraceContext traceContext;

    private RequestTraceWriter requestTraceWriter;

    // channel attribute mapping each outgoing request id to the trace that sent it
    public static AttributeKey<Map<Long, Trace>> ARMS_TRACE_ATTR = AttributeKey.valueOf("ARMS_TRACE_ATTR");

    protected final PLogger logger = PLoggerFactory.getLogger(ApacheDubboNetty4ChannelInterceptor.class);

    public ApacheDubboNetty4ChannelInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        this.descriptor = descriptor;
        this.traceContext = traceContext;
        this.requestTraceWriter = new RequestTraceWriter(this.traceContext);
    }

    @Override
    public void before(Object target, Object[] args) {
        if (!MicroServiceConfig.isMseDubboTraceEnbale()) {
            return;
        }
        final Trace trace = this.traceContext.currentRawTraceObject();

        if (trace == null) {
            return;
        }

        try {
            // the underlying netty channel is a private field of dubbo's NettyChannel
            Class<?> netty4ChannelClass = Class.forName("org.apache.dubbo.remoting.transport.netty4.NettyChannel");
            Field channelField = netty4ChannelClass.getDeclaredField("channel");
            channelField.setAccessible(true);
            // target must be a NettyChannel. Any other type makes get throw, and the catch logs
            // it.
            Channel channel = (Channel) channelField.get(target);
            Map<Long, Trace> requestId2TraceMap = channel.attr(ARMS_TRACE_ATTR).get();

            // No map means the channel never went through the active-handler interceptor, so its
            // requests stay untraced.
            if (requestId2TraceMap == null) {
                return;
            }

            if (args[0] != null && args[0] instanceof Request) {
                Request message = (Request) args[0];
                Long mid = message.getId();
                // The entry lives as long as the request's future: a read response removes it first, and a
                // timeout, a failed write or a closed channel completes the future. A oneway request has no
                // future and never gets a response, so it gets no entry.
                DefaultFuture future = DefaultFuture.getFuture(mid);
                if (future == null) {
                    return;
                }

                // The check is <=, so the map can hold one entry past the limit. With a limit of
                // 1000, a put at size 1000 leaves 1001 entries. Beyond that, new requests are
                // logged and not traced.
                if (requestId2TraceMap.size() <= MicroServiceConfig.getMseDubboChannelTrezceMapMaxSize()) {
                    requestId2TraceMap.put(mid, trace);
                    future.whenComplete((value, error) -> requestId2TraceMap.remove(mid));
                } else {
                    logger.error("[Apache Dubbo Trace] trace number more than map size: " + MicroServiceConfig.getMseDubboChannelTrezceMapMaxSize() + " .");
                }
            }
        } catch (Throwable throwable) {
            logger.warn("[ApacheDubboNetty4ChannelInterceptor]apache dubbo trace before meet error:{}", throwable);
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

    }

}
