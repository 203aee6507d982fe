package com.navercorp.pinpoint.plugin.dsf;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;

/**
 * The API of a DSF server span: a request entering through DSF rather than a Java method.
 */
public class DsfServerMethodDescriptor implements MethodDescriptor {
    private static final String[] NO_PARAMETERS = new String[0];
    private static final String API = "DSF Server Process";

    private int apiId = 0;

    @Override
    public String getMethodName() {
        return "";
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
        return API;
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
        return API;
    }

    @Override
    public int getType() {
        return 100;
    }
}
