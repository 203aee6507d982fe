/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): an interceptor woven with
 * InstrumentMethod.addReplayInterceptor: while the agent replays, what replay(...) returns is the
 * method's result (see ReplayInterceptorInvoker).
 */
package com.navercorp.pinpoint.bootstrap.interceptor.replay;

public interface AllArgReplayInterceptor {

    Object replay(Object target, String returnType, Object[] args);
}
