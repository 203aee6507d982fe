/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the settings of one user method (ProfilerConfig.getUserMethods()).
 */
package com.navercorp.pinpoint.bootstrap.arms;

public class MethodBean {

    private final boolean enable;
    private final boolean entry;
    private final String tags;

    public MethodBean(boolean enable, boolean entry, String tags) {
        this.enable = enable;
        this.entry = entry;
        this.tags = tags;
    }

    public boolean isEnable() {
        return enable;
    }

    /** true when the method starts a trace */
    public boolean isEntry() {
        return entry;
    }

    public String getTags() {
        return tags;
    }
}
