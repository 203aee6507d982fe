/*
 * Binds the trace stored on a channel pipeline to the current thread for the length of a handler
 * context call, and clears it afterwards. A per-thread flag records whether this thread holds a
 * binding, and before binds only when it does not. Calls entered while the flag is set raise a
 * per-thread nesting count, and after lowers it. The trace is cleared only once the count is back
 * at zero, so before and after must be paired on the same thread.
 */
package io.netty.channel;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.plugin.netty.NettyInfo;
import com.navercorp.pinpoint.plugin.netty.method.PipelineTraceId;

public class HandlerContextInterceptor implements AroundInterceptor {

    protected PLogger logger = PLoggerFactory.getLogger(this.getClass());
    private TraceContext traceContext;

    public HandlerContextInterceptor(TraceContext traceContext) {
        this.traceContext = traceContext;
    }

    private ThreadLocal<Boolean> binderLocal = new ThreadLocal<Boolean>();

    /**
     * A missing flag means this thread has not bound a trace here, so it is treated as unbound.
     */
    private boolean getBindResult() {
        Boolean result = binderLocal.get();
        if (null == result) {
            return false;
        }
        return result;
    }

    /**
     * Per-thread count of calls nested inside the call that bound the trace.
     */
    private ThreadLocal<Integer> nestLocal = new ThreadLocal<Integer>();

    private int getNestDepth() {
        Integer depth = nestLocal.get();
        return null == depth ? 0 : depth;
    }

    @Override
    public void before(Object target, Object[] args) {

        if(traceContext.getTechnologies().contains("ServiceComb")){
            return;
        }

        // This runs before binding, so the call that performs the bind leaves the depth at 0. With
        // one nested call, the nested before raises the depth to 1, the nested after lowers it to
        // 0, and the outer after clears the trace.
        if (getBindResult()) {
            nestLocal.set(getNestDepth() + 1);
        }

        ChannelPipeline pipeline = ((AbstractChannelHandlerContext) target).channel().pipeline();
        if (pipeline instanceof PipelineTraceId) {
            NettyInfo info = ((PipelineTraceId) pipeline)._$PINPOINT$_getNettyInfo();
            if (null != info) {
                Trace trace = info.trace;
                boolean result = getBindResult();


                if (null != trace && !result) {
                    // The bind result is stored, so a failed bind leaves the flag false and after
                    // will not clear a trace this thread never bound.
                    boolean bindResult = traceContext.bindTrace(trace);
                    binderLocal.set(bindResult);
                }
            }
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

        if(traceContext.getTechnologies().contains("ServiceComb")){
            return;
        }

        boolean bindResult = getBindResult();
        if (bindResult) {
            int depth = getNestDepth();
            if (depth > 0) {
                nestLocal.set(depth - 1);
            } else {
                traceContext.clearTrace();
                binderLocal.set(false);
            }
        }
    }

}
