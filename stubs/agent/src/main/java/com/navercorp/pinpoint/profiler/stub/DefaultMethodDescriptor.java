/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the MethodDescriptor of a woven method.
 */
package com.navercorp.pinpoint.profiler.stub;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;

public class DefaultMethodDescriptor implements MethodDescriptor {

    private final String className;
    private final String methodName;
    private final String[] parameterTypes;

    public DefaultMethodDescriptor(String className, String methodName, String[] parameterTypes) {
        this.className = className;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
    }

    @Override
    public String getMethodName() {
        return methodName;
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public String[] getParameterTypes() {
        return parameterTypes.clone();
    }

    @Override
    public String getParameterDescriptor() {
        return "(" + String.join(", ", parameterTypes) + ")";
    }

    @Override
    public String getFullName() {
        return className + "." + methodName + getParameterDescriptor().replace(" ", "");
    }

    @Override
    public String getApiDescriptor() {
        return className + "." + methodName + getParameterDescriptor();
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public String toString() {
        return getApiDescriptor();
    }
}
