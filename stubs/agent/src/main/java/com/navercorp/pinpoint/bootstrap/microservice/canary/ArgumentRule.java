/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a gray rule for Dubbo calls to the provider app appId: calls of service / group / version / method (with paramTypes) whose argument items match, or a percentage of them, get its tags; carryData passes the result on.
 */
package com.navercorp.pinpoint.bootstrap.microservice.canary;

import java.util.List;

public class ArgumentRule {

    private String appId;
    private List<String> tags;
    private String serviceName;
    private String group;
    private String version;
    private String methodName;
    private List<String> paramTypes;
    private List<ArgumentItem> argumentItems;
    private String condition;
    private String triggerPolicy;
    private Boolean carryData;

    public String getAppId() {
        return appId;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getGroup() {
        return group;
    }

    public String getVersion() {
        return version;
    }

    public String getMethodName() {
        return methodName;
    }

    public List<String> getParamTypes() {
        return paramTypes;
    }

    public List<ArgumentItem> getArgumentItems() {
        return argumentItems;
    }

    public String getCondition() {
        return condition;
    }

    public String getTriggerPolicy() {
        return triggerPolicy;
    }

    public Boolean getCarryData() {
        return carryData;
    }

}
