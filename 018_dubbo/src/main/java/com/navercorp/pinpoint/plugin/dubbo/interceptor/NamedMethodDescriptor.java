package com.navercorp.pinpoint.plugin.dubbo.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;

/**
 * The API of a phase that is not one Java method: only its name.
 */
abstract class NamedMethodDescriptor implements MethodDescriptor {
    private static final String[] NO_PARAMETERS = new String[0];

    private final String api;
    private int apiId = 0;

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
    public String[] getParameterVariableName() {
        return NO_PARAMETERS;
    }

    @Override
    public String getParameterDescriptor() {
        return "()";
    }

    @Override
    public int getLineNumber() {
        return -1;
    }

    @Override
    public String getFullName() {
        return api;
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
        return api;
    }

    @Override
    public int getType() {
        return 0;
    }
}
