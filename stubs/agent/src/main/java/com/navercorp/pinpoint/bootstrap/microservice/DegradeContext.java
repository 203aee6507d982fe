/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): what a Degrade is told: the switch that
 * changed and its new value.
 */
package com.navercorp.pinpoint.bootstrap.microservice;

public class DegradeContext {

    private final String name;
    private final boolean degraded;

    public DegradeContext(String name, boolean degraded) {
        this.name = name;
        this.degraded = degraded;
    }

    public String getName() {
        return name;
    }

    public boolean isDegraded() {
        return degraded;
    }
}
