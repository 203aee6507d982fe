/*
 * Closes the span event that the write interceptor opened for an outgoing request, once its
 * Response is read from the channel. The trace is found by the response id in the channel's
 * request-id map and removed from it, so a later message with the same id finds nothing and ends
 * no block. A single Response and each Response inside a MultiMessage are handled alike, and other
 * messages are ignored. All the work happens in before, behind the Dubbo tracing switch; after is
 * empty.
 */
package com.navercorp.pinpoint.plugin.dubbo.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.plugin.request.RequestTraceWriter;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;

import org.apache.dubbo.remoting.exchange.Response;
import org.apache.dubbo.remoting.exchange.support.MultiMessage;

public class ApacheDubboNetty4ChannelHandlerReadInterceptor implements AroundInterceptor {

    private final MethodDescriptor descriptor;
    private final TraceContext traceContext;

    private RequestTraceWriter requestTraceWriter;

    /**
     * Descriptor recorded as the API of the response span event; it is registered with the trace
     * context in the constructor.
     */
    private static final NetworkAndDubboResponseDecodeMethodDescriptor md = new NetworkAndDubboResponseDecodeMethodDescriptor();

    protected final PLogger logger = PLoggerFactory.getLogger(ApacheDubboNetty4ChannelHandlerReadInterceptor.class);

    public ApacheDubboNetty4ChannelHandlerReadInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        this.descriptor = descriptor;
        this.traceContext = traceContext;
        this.requestTraceWriter = new RequestTraceWriter(this.traceContext);


        // Registers md before before() records it with recordApi.
        traceContext.cacheApi(md);
    }

    @Override
    public void before(Object target, Object[] args) {
        if (!MicroServiceConfig.isMseDubboTraceEnbale()) {
            return;
        }
        Trace trace = null;
        ChannelHandlerContext ctx = (ChannelHandlerContext) args[0];
        // Fetched once for the whole message; this is the map the active interceptor put on the
        // channel.
        Map<Long, Trace> requestId2TraceMap = ctx.channel().attr(ApacheDubboNetty4ChannelInterceptor.ARMS_TRACE_ATTR).get();
        if (args[1] != null && args[1] instanceof Response) {
            Response message = (Response) args[1];
            Long mid = message.getId();
            try {
                    // remove rather than get, so the entry does not outlive the response; the
                    // removal registered on the request's future then finds nothing to remove.
                    trace = requestId2TraceMap.remove(mid);
                    if (trace == null) {
                        return;
                    }

                SpanEventRecorder recorder = trace.currentSpanEventRecorder();
                // Recorded on the block opened at write time, which the finally below ends.
                recorder.recordApi(md);

            } catch (Throwable throwable) {
                logger.warn("[ApacheDubboNetty4ChannelHandlerReadInterceptor]apache dubbo trace before meet error:{}", throwable);
            } finally {
                if (trace != null) {
                    trace.traceBlockEnd(this.getClass(), target);
                }
            }
        } else if (args[1] != null && args[1] instanceof MultiMessage) {
            MultiMessage list = (MultiMessage) args[1];
            // A MultiMessage batches several messages; each Response in it closes its own
            // request's block, and ids with no stored trace are skipped.
            for (Object msg : list) {
                if (msg != null && msg instanceof Response) {
                    Response message = (Response) msg;
                    Long mid = message.getId();
                    try {
                            trace = requestId2TraceMap.remove(mid);
                            if (trace == null) {
                                continue;
                            }

                        SpanEventRecorder recorder = trace.currentSpanEventRecorder();
                        recorder.recordApi(md);

                    } catch (Throwable throwable) {
                        logger.warn("[ApacheDubboNetty4ChannelHandlerReadInterceptor]apache dubbo trace before meet MultiMessage error:{}", throwable);
                    } finally {
                        if (trace != null) {
                            // This also runs on continue, but trace is null then, because the
                            // lookup has just set it.
                            trace.traceBlockEnd(this.getClass(), target);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
    }
}
