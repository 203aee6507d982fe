/*
 * Handles an intercepted memcached client constructor during replay by returning the replay
 * context's null value.
 */
package com.navercorp.pinpoint.plugin.arcus.interceptor;

import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.replay.AllArgReplayInterceptor;

public class MemcachedClientReplayConstructor implements AllArgReplayInterceptor {

    private final TraceContext traceContext;

    public MemcachedClientReplayConstructor(TraceContext traceContext) {
        this.traceContext = traceContext;
    }

    @Override
    public Object replay(Object target, String rpcName, Object[] args) {
        // The target and arguments are ignored, so every call yields the same value.
        return traceContext.getReplayContext().nullReturn();
    }
}
