/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a gray environment this node belongs to: its tag, priority,
 * description and type (tag, canary ...).
 */
package com.navercorp.pinpoint.bootstrap.microservice.canary;

public class EnvInfo {

    private String tag;
    private int priority;
    private String desc;
    private String type;

    public EnvInfo() {
    }

    public EnvInfo(String tag, int priority, String desc, String type) {
        this.tag = tag;
        this.priority = priority;
        this.desc = desc;
        this.type = type;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getPriority() {
        return priority;
    }

    public String getDesc() {
        return desc;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "EnvInfo{tag=" + tag + ", priority=" + priority + ", desc=" + desc + ", type=" + type + "}";
    }
}
