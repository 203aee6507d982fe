/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent):  a method or constructor being changed.
 */
package com.navercorp.pinpoint.bootstrap.instrument;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.ExecutionPolicy;

public interface InstrumentMethod {

    String getName();

    String[] getParameterTypes();

    String getReturnType();

    int getModifiers();

    boolean isConstructor();

    MethodDescriptor getDescriptor();

    /** weaves the interceptor; returns its id */
    int addInterceptor(String interceptorClassName) throws InstrumentException;

    int addInterceptor(String interceptorClassName, Object[] constructorArgs) throws InstrumentException;

    int addScopedInterceptor(String interceptorClassName, String scopeName) throws InstrumentException;

    int addScopedInterceptor(String interceptorClassName, String scopeName, ExecutionPolicy executionPolicy) throws InstrumentException;

    int addScopedInterceptor(String interceptorClassName, Object[] constructorArgs, String scopeName) throws InstrumentException;

    int addScopedInterceptor(String interceptorClassName, Object[] constructorArgs, String scopeName, ExecutionPolicy executionPolicy) throws InstrumentException;

    /**
     * weaves a replay interceptor: while a replay is active, the value its replay(...) returns replaces the
     * method's own (a replayed constructor skips its body after the super(...) call); otherwise the method runs
     * as usual.
     */
    int addReplayInterceptor(String interceptorClassName, boolean scoped) throws InstrumentException;
}
