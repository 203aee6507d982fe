/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the MethodDescriptor of a woven method.
 */
package com.navercorp.pinpoint.profiler.stub;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;

public class DefaultMethodDescriptor implements MethodDescriptor {

    private final String className;
    private final String methodName;
    private final String[] parameterTypes;
    private final int lineNumber;
    private volatile int apiId;

    public DefaultMethodDescriptor(String className, String methodName, String[] parameterTypes, int lineNumber) {
        this.className = className;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
        this.lineNumber = lineNumber;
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
    public String[] getParameterVariableName() {
        String[] names = new String[parameterTypes.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = "arg" + i;
        }
        return names;
    }

    @Override
    public String getParameterDescriptor() {
        return "(" + String.join(", ", parameterTypes) + ")";
    }

    @Override
    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public String getFullName() {
        return className + "." + methodName + getParameterDescriptor().replace(" ", "");
    }

    @Override
    public void setApiId(int apiId) {
        this.apiId = apiId;
    }

    @Override
    public int getApiId() {
        return apiId;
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
