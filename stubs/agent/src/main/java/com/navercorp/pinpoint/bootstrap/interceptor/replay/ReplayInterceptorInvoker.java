/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): what the woven code of a replay interceptor
 * calls. While the agent replays, the interceptor answers instead of the method: its
 * YitRepeater.getNotReplayResult() lets the method run, ReplayContext.nullReturn() gives null, a
 * ThrowThrowable makes the method throw the throwable it carries.
 */
package com.navercorp.pinpoint.bootstrap.interceptor.replay;

import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.repeater.YitRepeater;

public class ReplayInterceptorInvoker {

    /** null: run the method; else a one-element array holding the method's result */
    public static Object[] invoke(TraceContext traceContext, AllArgReplayInterceptor interceptor, Object target,
                                  String returnType, Object[] args) {
        if (!YitRepeater.replaying(traceContext)) {
            return null;
        }
        final Object result;
        try {
            result = interceptor.replay(target, returnType, args);
        } catch (ThrowThrowable e) {
            throw ReplayInterceptorInvoker.<RuntimeException>sneakyThrow(e.getThrowable());
        }
        if (YitRepeater.isNotReplayResult(result)) {
            return null;
        }
        if (result == traceContext.getReplayContext().nullReturn()) {
            return new Object[]{null};
        }
        return new Object[]{result};
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
