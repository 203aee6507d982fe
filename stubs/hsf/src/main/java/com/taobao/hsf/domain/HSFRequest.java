/*
 * Stand-in: part of a small working replacement of the HSF RPC framework (com.taobao.hsf is not on Maven Central).
 * HSF 2.1 call as it travels: service, method, argument types and values, and the request props (trace headers etc.).
 */
package com.taobao.hsf.domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class HSFRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String targetServiceUniqueName;
    private final String methodName;
    private final String[] methodArgSigs;
    private final Object[] methodArgs;
    private final Map<String, Object> requestProps = new HashMap<>();

    public HSFRequest(String targetServiceUniqueName, String methodName, String[] methodArgSigs, Object[] methodArgs) {
        this.targetServiceUniqueName = targetServiceUniqueName;
        this.methodName = methodName;
        this.methodArgSigs = methodArgSigs;
        this.methodArgs = methodArgs;
    }

    public String getTargetServiceUniqueName() {
        return targetServiceUniqueName;
    }

    public String getMethodName() {
        return methodName;
    }

    public String[] getMethodArgSigs() {
        return methodArgSigs;
    }

    public Object[] getMethodArgs() {
        return methodArgs;
    }

    public void setRequestProps(String key, Object value) {
        requestProps.put(key, value);
    }

    public Object getRequestProp(String key) {
        return requestProps.get(key);
    }

    public Map<String, Object> getRequestProps() {
        return requestProps;
    }
}
