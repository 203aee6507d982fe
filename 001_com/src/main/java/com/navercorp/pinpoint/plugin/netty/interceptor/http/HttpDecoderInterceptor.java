/*
 * Starts server-side traces from the Netty HTTP decoder's output and hands each one to its channel
 * pipeline rather than to the decoding thread. All the work happens in after(), which scans the
 * decoder's output list. For each untagged request, start() closes any trace the pipeline still
 * holds and reads a new one from the request's headers. It records the span when sampled, then
 * stores the trace on the pipeline and its id on the request, where the channel and message
 * interceptors find it.
 */
package com.navercorp.pinpoint.plugin.netty.interceptor.http;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.plugin.RequestTrace;
import com.navercorp.pinpoint.bootstrap.plugin.arms.RequestTraceProxy;
import com.navercorp.pinpoint.bootstrap.plugin.request.RequestTraceReader;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.plugin.netty.NettyConstants;
import com.navercorp.pinpoint.plugin.netty.NettyInfo;
import com.navercorp.pinpoint.plugin.netty.method.PipelineTraceId;
import com.navercorp.pinpoint.plugin.netty.method.RequestTraceId;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpRequest;

import java.util.Enumeration;
import java.util.List;

/**
 * After decode(ctx, buffer, out): each request decoded starts the trace of the channel (from its trace headers). The
 * trace is kept on the pipeline, where the channel interceptors bind it while reads run and end it on an exception or
 * close, and on the request; a handling block is opened on it. A channel's trace that is still open when its next
 * request arrives is ended first.
 */
public class HttpDecoderInterceptor implements AroundInterceptor {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    private final TraceContext traceContext;
    private final MethodDescriptor descriptor;
    private final RequestTraceReader requestTraceReader;

    public HttpDecoderInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        this.traceContext = traceContext;
        this.descriptor = descriptor;
        // Builds a new or continued trace for a request from its URI and trace headers.
        this.requestTraceReader = new RequestTraceReader(traceContext);
    }

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // The arguments follow decode(ctx, in, out): index 0 is the context and index 2 the output
        // list. Other shapes are left alone, and nothing runs when the trace context lists the
        // technology named in the check.
        if (traceContext.getTechnologies().contains("ServiceComb") || !(args[0] instanceof ChannelHandlerContext)
                || !(args[2] instanceof List)) {
            return;
        }
        ChannelHandlerContext ctx = (ChannelHandlerContext) args[0];
        // When a trace is already bound to this thread, no new trace is started from the decoded
        // requests.
        if (!(ctx.pipeline() instanceof PipelineTraceId) || traceContext.currentRawTraceObject() != null) {
            return;
        }
        PipelineTraceId pipeline = (PipelineTraceId) ctx.pipeline();
        // The id check skips a request that is already tagged, so a request still in the list on a
        // later call does not start a second trace.
        for (Object message : (List<?>) args[2]) {
            if (message instanceof HttpRequest && message instanceof RequestTraceId
                    && ((RequestTraceId) message)._$PINPOINT$_getTraceId() == null) {
                // Failures are logged and swallowed so the decoder's own work and the remaining
                // messages go on.
                try {
                    start(ctx, pipeline, (HttpRequest) message);
                } catch (Throwable t) {
                    logger.warn("AFTER. Caused: " + t.getMessage(), t);
                }
            }
        }
    }

    private void start(ChannelHandlerContext ctx, PipelineTraceId pipeline, final HttpRequest request) {
        // A trace still held here was not ended by an exception or close before this request
        // arrived. Its block is ended first, then the trace is closed.
        NettyInfo previous = pipeline._$PINPOINT$_getNettyInfo();
        if (previous != null && previous.trace != null) {
            previous.trace.traceBlockEnd();
            previous.trace.close();
        }
        // Only getHeader is needed to read the trace headers. Writes are ignored and no header
        // names are listed.
        RequestTraceProxy headers = new RequestTraceProxy(new RequestTrace() {
            @Override
            public String getHeader(String name) {
                return request.headers().get(name);
            }

            @Override
            public void setHeader(String name, String value) {
            }

            @Override
            public Enumeration getHeaderNames() {
                return null;
            }
        });
        Trace trace = requestTraceReader.read(request.uri(), headers);
        // With no trace from the reader, the request stays untagged and the pipeline keeps what it
        // held.
        if (trace == null) {
            return;
        }
        // kept on the pipeline; the read interceptors bind it to the thread that runs the handlers
        traceContext.removeTraceObject();
        // An unsampled trace is still stored and tagged below, so the channel interceptors handle
        // it the same way, but it records nothing.
        if (trace.canSampled()) {
            SpanRecorder recorder = trace.getSpanRecorder();
            recorder.recordServiceType(NettyConstants.NETTY_HTTP_SERVER);
            recorder.recordApi(descriptor);
            recorder.recordRpcName(request.uri());
            recorder.recordEndPoint(String.valueOf(ctx.channel().localAddress()));
            recorder.recordRemoteAddress(String.valueOf(ctx.channel().remoteAddress()));
            String parentApplication = headers.getParentApplication();
            // A root span has no caller, so the parent application is recorded only for a
            // continued trace whose headers name one.
            if (!recorder.isRoot() && parentApplication != null) {
                recorder.recordParentApplication(parentApplication);
            }
            // This block stays open until the channel interceptors end the trace.
            trace.traceBlockBegin().recordServiceType(NettyConstants.NETTY_HTTP_SERVER);
        }
        // Both handles are set last, only once a trace exists. The pipeline entry lets the channel
        // interceptors bind and end the trace, and the request id lets handlers match it.
        pipeline._$PINPOINT$_setNettyInfo(new NettyInfo(trace));
        ((RequestTraceId) request)._$PINPOINT$_setTraceId(trace.getTraceId());
    }
}
