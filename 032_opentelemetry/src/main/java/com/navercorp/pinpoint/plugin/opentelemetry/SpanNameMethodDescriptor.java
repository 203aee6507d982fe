package com.navercorp.pinpoint.plugin.opentelemetry;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;

/**
 * The API of an SDK span: the span's name stands for the method, so spans of one name share
 * one cached API id.
 */
public class SpanNameMethodDescriptor implements MethodDescriptor {
    private static final String[] NO_PARAMETERS = new String[0];

    private final String spanName;

    public SpanNameMethodDescriptor(String spanName) {
        this.spanName = spanName;
    }

    @Override
    public String getMethodName() {
        return spanName;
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
        return spanName;
    }

    @Override
    public String getApiDescriptor() {
        return spanName;
    }

    @Override
    public int getType() {
        return 0;
    }
}
