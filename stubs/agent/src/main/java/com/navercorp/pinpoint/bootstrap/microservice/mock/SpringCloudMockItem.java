/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): one mocked HTTP call: method and path (Ant pattern) of service serviceName; oper (return+json, return+null, throw ...) with value after timeout ms, when executeCondition (force / exception) holds and the argument items match (condition AND / OR).
 */
package com.navercorp.pinpoint.bootstrap.microservice.mock;

import java.util.List;

public class SpringCloudMockItem {

    private String method;
    private String path;
    private String serviceName;
    private String oper;
    private String value;
    private int timeout;
    private String executeCondition;
    private String condition;
    private List<SpringCloudArgumentMockItem> argumentMockItems;
    private String exceptionMessage;
    private String exceptionClassName;
    private String clazzName;
    private String degradeServiceName;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getOper() {
        return oper;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getExecuteCondition() {
        return executeCondition;
    }

    public void setExecuteCondition(String executeCondition) {
        this.executeCondition = executeCondition;
    }

    public String getCondition() {
        return condition;
    }

    public List<SpringCloudArgumentMockItem> getArgumentMockItems() {
        return argumentMockItems;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public String getExceptionClassName() {
        return exceptionClassName;
    }

    public String getClazzName() {
        return clazzName;
    }

    public String getDegradeServiceName() {
        return degradeServiceName;
    }
}
