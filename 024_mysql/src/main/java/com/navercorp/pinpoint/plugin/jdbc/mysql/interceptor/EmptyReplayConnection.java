/*
 * Replays an intercepted call by returning an empty placeholder connection when the described
 * method is getInstance, and throws for any other method; target, return type and arguments are
 * ignored.
 */
package com.navercorp.pinpoint.plugin.jdbc.mysql.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.replay.AllArgReplayInterceptor;
import com.navercorp.pinpoint.plugin.jdbc.mysql.replay.EmptySqlConnectionImpl;

public class EmptyReplayConnection implements AllArgReplayInterceptor {

    private final TraceContext traceContext;
    private final MethodDescriptor descriptor;

    public EmptyReplayConnection(TraceContext traceContext, MethodDescriptor descriptor) {
        this.traceContext = traceContext;
        this.descriptor = descriptor;
    }

    @Override
    public Object replay(Object target, String returnType, Object[] args) {
        // The descriptor is fixed at construction, so each instance always takes the same branch.
        if("getInstance".equals(descriptor.getMethodName())){
            return EmptySqlConnectionImpl.createEmptyConnection();
        }
        // The message names the declaring class, not the method.
        throw new UnsupportedOperationException("can not supplier replay create class:" + descriptor.getClassName());
    }
}
