/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a gray rule for HTTP requests to the provider app appId: requests on path (Ant pattern) whose items match (AND / OR), or a percentage of them (triggerPolicy percent, the first item's rate), get its tags.
 */
package com.navercorp.pinpoint.bootstrap.microservice.canary;

import java.util.List;

public class RestRule {

    private String appId;
    private List<String> tags;
    private String path;
    private String condition;
    private String triggerPolicy;
    private List<RestItem> restItems;
    private int priority;

    public String getAppId() {
        return appId;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getPath() {
        return path;
    }

    public String getCondition() {
        return condition;
    }

    public String getTriggerPolicy() {
        return triggerPolicy;
    }

    public List<RestItem> getRestItems() {
        return restItems;
    }

    public int getPriority() {
        return priority;
    }

}
