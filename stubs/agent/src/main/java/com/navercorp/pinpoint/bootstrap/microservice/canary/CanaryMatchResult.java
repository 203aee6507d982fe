/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the outcome of one gray rule for a request: the provider app,
 * the rule's tags, whether the request matched, whether the result is carried on, and the rule's priority.
 */
package com.navercorp.pinpoint.bootstrap.microservice.canary;

import java.util.List;

public class CanaryMatchResult {

    private String appId;
    private List<String> tag;
    private boolean matched;
    private boolean carryData;
    private int priority;

    public CanaryMatchResult() {
    }

    public CanaryMatchResult(String appId, List<String> tag, boolean matched) {
        this(appId, tag, matched, Boolean.FALSE);
    }

    public CanaryMatchResult(String appId, List<String> tag, boolean matched, Boolean carryData) {
        this(appId, tag, matched, carryData, 0);
    }

    public CanaryMatchResult(String appId, List<String> tag, boolean matched, Boolean carryData, int priority) {
        this.appId = appId;
        this.tag = tag;
        this.matched = matched;
        this.carryData = Boolean.TRUE.equals(carryData);
        this.priority = priority;
    }

    public String getAppId() {
        return appId;
    }

    public List<String> getTag() {
        return tag;
    }

    public boolean getMatched() {
        return matched;
    }

    public boolean getCarryData() {
        return carryData;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        return "CanaryMatchResult{appId=" + appId + ", tag=" + tag + ", matched=" + matched + ", carryData=" + carryData
                + ", priority=" + priority + "}";
    }
}
