/*
 * Reuses the context interceptor on error and close paths. It does the same per-thread trace
 * binding and unbinding, then ends any trace the channel pipeline still holds. Both callbacks do
 * nothing when the trace context lists ServiceComb among its technologies.
 */
package io.netty.channel;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.plugin.netty.NettyInfo;
import com.navercorp.pinpoint.plugin.netty.method.PipelineTraceId;

public class ContextErrorInteceptor extends HandlerContextInterceptor {

    protected PLogger logger = PLoggerFactory.getLogger(this.getClass());
    private TraceContext traceContext;

    public ContextErrorInteceptor(TraceContext traceContext) {
        super(traceContext);
        this.traceContext = traceContext;
    }

    @Override
    public void before(Object target, Object[] args) {

        if (traceContext.getTechnologies().contains("ServiceComb")) {
            return;
        }

        super.before(target, args);
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

        if (traceContext.getTechnologies().contains("ServiceComb")) {
            return;
        }

        // A failure in the inherited unbind is logged rather than thrown, so the pipeline's trace
        // below is still ended.
        try {
            super.after(target, args, result, throwable);
        } catch (Throwable e) {
            logger.error("", e);
        }

        ChannelPipeline pipeline = ((AbstractChannelHandlerContext) target).channel().pipeline();
        if (pipeline instanceof PipelineTraceId) {
            NettyInfo info = ((PipelineTraceId) pipeline)._$PINPOINT$_getNettyInfo();
            if (null != info) {
                Trace trace = info.trace;
                if (null != trace) {
                    ((PipelineTraceId) pipeline)._$PINPOINT$_setNettyInfo(null);
                    trace.traceBlockEnd();
                    trace.close();
                }
            }
        }
    }

}
