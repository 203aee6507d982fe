/*
 * Describes a traced phase by one name alone: the method name, full name and API descriptor all
 * return it, the class name is empty, there are no parameter types, and the parameter descriptor
 * is "()".
 */
package com.navercorp.pinpoint.plugin.dubbo.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;

/**
 * The API of a phase that is not one Java method: only its name.
 */
abstract class NamedMethodDescriptor implements MethodDescriptor {
    /**
     * A single empty array shared by every instance, so getParameterTypes allocates nothing per
     * call.
     */
    private static final String[] NO_PARAMETERS = new String[0];

    private final String api;

    NamedMethodDescriptor(String api) {
        this.api = api;
    }

    @Override
    public String getMethodName() {
        return api;
    }

    @Override
    public String getClassName() {
        return "";
    }

    @Override
    public String[] getParameterTypes() {
        return NO_PARAMETERS;
    }

    @Override
    public String getParameterDescriptor() {
        return "()";
    }

    @Override
    public String getFullName() {
        return api;
    }

    @Override
    public String getApiDescriptor() {
        return api;
    }

    @Override
    public int getType() {
        return 0;
    }
}
