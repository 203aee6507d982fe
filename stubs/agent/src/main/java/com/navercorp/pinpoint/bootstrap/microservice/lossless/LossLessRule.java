/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the lossless online rule: whether it is on, how many seconds
 * service registration is held back after start, and how many seconds a new provider warms up.
 */
package com.navercorp.pinpoint.bootstrap.microservice.lossless;

public class LossLessRule {

    private Boolean enable;
    private Integer delayTime;
    private Integer warmupTime;

    public LossLessRule() {
    }

    public LossLessRule(Boolean enable, Integer delayTime, Integer warmupTime) {
        this.enable = enable;
        this.delayTime = delayTime;
        this.warmupTime = warmupTime;
    }

    public Boolean getEnable() {
        return enable;
    }

    public Integer getDelayTime() {
        return delayTime;
    }

    public Integer getWarmupTime() {
        return warmupTime;
    }

    @Override
    public String toString() {
        return "LossLessRule{enable=" + enable + ", delayTime=" + delayTime + ", warmupTime=" + warmupTime + "}";
    }
}
