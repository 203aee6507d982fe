/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): describes an intercepted method (its API).
 */
package com.navercorp.pinpoint.bootstrap.context;

public interface MethodDescriptor {

    String getMethodName();

    String getClassName();

    String[] getParameterTypes();

    String getParameterDescriptor();

    /** class name, method name and parameter types, e.g. "a.B.m(java.lang.String)" */
    String getFullName();

    String getApiDescriptor();

    int getType();
}
