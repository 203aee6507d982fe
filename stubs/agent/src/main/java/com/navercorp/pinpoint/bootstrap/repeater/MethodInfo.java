/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the reflected method behind an intercepted
 * method descriptor.
 */
package com.navercorp.pinpoint.bootstrap.repeater;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

public class MethodInfo {

    private final Method method;
    private final boolean skip;

    public MethodInfo(Method method, boolean skip) {
        this.method = method;
        this.skip = skip;
    }

    public boolean isSkip() {
        return skip;
    }

    public String getClassName() {
        return method.getDeclaringClass().getName();
    }

    public String getMethodName() {
        return method.getName();
    }

    public Class<?>[] getArgTypes() {
        return method.getParameterTypes();
    }

    public Type[] getGenericArgTypes() {
        return method.getGenericParameterTypes();
    }

    public Class getReturnType() {
        return method.getReturnType();
    }

    public Type getGenericReturnType() {
        return method.getGenericReturnType();
    }
}
