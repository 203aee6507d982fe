/*
 * Describes a server span's API with a fixed label instead of a real method. Class and method
 * names are empty, there are no parameters, and the full name and the API descriptor both return
 * the same label.
 */
package com.navercorp.pinpoint.plugin.dsf;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;

/**
 * The API of a DSF server span: a request entering through DSF rather than a Java method.
 */
public class DsfServerMethodDescriptor implements MethodDescriptor {
    /**
     * A single shared empty array, so every getParameterTypes call returns the same instance.
     */
    private static final String[] NO_PARAMETERS = new String[0];
    private static final String API = "DSF Server Process";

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
    public String getParameterDescriptor() {
        return "()";
    }

    @Override
    public String getFullName() {
        return API;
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
