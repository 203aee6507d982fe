/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the metadata of one service as reported: its parameters
 * (URL / registration parameters), its rpc type, and the methods of its interface ("name(paramTypes):returnType").
 * cutOff is "true" when the method list was cut at MAX_METHODS.
 */
package com.navercorp.pinpoint.bootstrap.microservice.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MicroServiceMetaData {

    static final int MAX_METHODS = 500;

    private Map<String, String> parameters;
    private String serviceType;
    private List<String> methods = new ArrayList<String>();
    private boolean cutOff;

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getCutOff() {
        return String.valueOf(cutOff);
    }

    public List<String> getMethods() {
        return methods;
    }

    void addMethod(String method) {
        if (methods.size() >= MAX_METHODS) {
            cutOff = true;
        } else {
            methods.add(method);
        }
    }

    @Override
    public String toString() {
        return "MicroServiceMetaData{serviceType=" + serviceType + ", parameters=" + parameters + ", methods=" + methods
                + ", cutOff=" + cutOff + "}";
    }
}
