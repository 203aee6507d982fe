/*
 * Answers intercepted calls during replay without doing real work, choosing the result only from
 * the intercepted method's name and ignoring the target and arguments.
 */
package com.navercorp.pinpoint.plugin.redis.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.replay.AllArgReplayInterceptor;

public class EmptyReplayConnection implements AllArgReplayInterceptor {
    private final TraceContext traceContext;
    private final MethodDescriptor descriptor;

    public EmptyReplayConnection(TraceContext traceContext, MethodDescriptor descriptor) {
        this.traceContext = traceContext;
        this.descriptor = descriptor;
    }


    @Override
    public Object replay(Object target, String returnType, Object[] args) {
        // connections are reported as connected; every other call is a no-op
        if (descriptor.getMethodName().equals("isConnected")) {
            return true;
        }
        return traceContext.getReplayContext().nullReturn();
    }
}
