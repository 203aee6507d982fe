/*
 * Times the encoding of an outgoing Dubbo Request inside the trace that sent it. Both before and
 * after look the trace up in the channel's request-id map, which the channel send interceptor
 * fills. They do nothing when Dubbo tracing is switched off, when the second argument is not a
 * Request, or when no trace is stored under its id. before opens a trace block, and after records
 * the encode API on it and closes it, so the pair wraps the encode call in one span event.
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

import org.apache.dubbo.remoting.exchange.Request;

public class ApacheDubboInternalEncoderInterceptor implements AroundInterceptor {

    private final MethodDescriptor descriptor;
    private final TraceContext traceContext;

    private RequestTraceWriter requestTraceWriter;

    /**
     * Descriptor recorded as the API of the encode span event; it is static, so all instances
     * share it, and the constructor registers it with the trace context.
     */
    private static final DubboRequestEncodeMethodDescriptor md = new DubboRequestEncodeMethodDescriptor();

    protected final PLogger logger = PLoggerFactory.getLogger(ApacheDubboInternalEncoderInterceptor.class);

    public ApacheDubboInternalEncoderInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        this.descriptor = descriptor;
        this.traceContext = traceContext;
        this.requestTraceWriter = new RequestTraceWriter(this.traceContext);


        // Registers md with the trace context before after() passes it to recordApi.
        traceContext.cacheApi(md);
    }

    @Override
    public void before(Object target, Object[] args) {
        if (!MicroServiceConfig.isMseDubboTraceEnbale()) {
            return;
        }
        Trace trace = null;
        // args[0] is the Netty ChannelHandlerContext and args[1] the message being encoded;
        // responses and other messages fall through untouched.
        if (args[1] != null && args[1] instanceof Request) {
            Request message = (Request) args[1];
            Long mid = message.getId();
            try {
                if (trace == null) {
                    ChannelHandlerContext ctx = (ChannelHandlerContext) args[0];
                    Map<Long, Trace> requestId2TraceMap = ctx.channel().attr(ApacheDubboNetty4ChannelInterceptor.ARMS_TRACE_ATTR).get();
                    // get, not remove: the entry must stay for the write and read interceptors,
                    // and the read interceptor is the one that removes it.
                    trace = requestId2TraceMap.get(mid);
                    if(trace == null){
                        return;
                    }
                }

            } catch (Throwable throwable) {
                // A failed lookup is only logged; trace is still null then, so no block is begun.
                logger.warn("[ApacheDubboInternalEncoderInterceptor]apache dubbo trace before meet error:{}", throwable);
            }

            if (trace != null) {
                trace.traceBlockBegin(this.getClass(), target);
            }
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if (!MicroServiceConfig.isMseDubboTraceEnbale()) {
            return;
        }
        Trace trace = null;
        if(args[1] != null && args[1] instanceof Request){
            Request message = (Request) args[1];
            Long mid = message.getId();
            try {
                    if (trace == null) {
                        ChannelHandlerContext ctx = (ChannelHandlerContext) args[0];
                        Map<Long, Trace> requestId2TraceMap = ctx.channel().attr(ApacheDubboNetty4ChannelInterceptor.ARMS_TRACE_ATTR).get();
                        trace = requestId2TraceMap.get(mid);
                        if(trace == null){
                            return;
                        }
                    }

                // This is the recorder of the block begun in before for the same request id.
                SpanEventRecorder recorder = trace.currentSpanEventRecorder();
                recorder.recordApi(md);

            } catch (Throwable t) {
                logger.warn("[ApacheDubboInternalEncoderInterceptor]apache dubbo trace after meet error:{}", t);
            } finally {
                if(trace != null){
                    // Ends the block after recording, even when recording throws.
                    trace.traceBlockEnd(this.getClass(), target);
                }
            }
        }
    }
}
