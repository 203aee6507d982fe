/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): one mocked Dubbo call: service / version / group / method (paramTypes); oper with value after timeout ms when executeCondition holds and the argument items match.
 */
package com.navercorp.pinpoint.bootstrap.microservice.mock;

import java.util.List;

public class DubboMockItem {

    private String serviceName;
    private String version;
    private String group;
    private String methodName;
    private List<String> paramTypes;
    private String oper;
    private String value;
    private int timeout;
    private String executeCondition;
    private String condition;
    private List<DubboArgumentMockItem> argumentMockItems;
    private String exceptionMessage;
    private String exceptionClassName;
    private String clazzName;
    private String degradeServiceName;

    public String getServiceName() {
        return serviceName;
    }

    public String getVersion() {
        return version;
    }

    public String getGroup() {
        return group;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public List<String> getParamTypes() {
        return paramTypes;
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

    public List<DubboArgumentMockItem> getArgumentMockItems() {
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
