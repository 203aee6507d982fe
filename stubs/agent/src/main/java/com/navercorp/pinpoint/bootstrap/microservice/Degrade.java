/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): an action run when a degrade switch changes.
 */
package com.navercorp.pinpoint.bootstrap.microservice;

public interface Degrade {

    void invoke(DegradeContext degradeContext);
}
