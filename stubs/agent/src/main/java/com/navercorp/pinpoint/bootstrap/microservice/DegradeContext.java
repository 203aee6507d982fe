/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): what a Degrade is told when a switch changes
 * (the parts only take it as the parameter of Degrade.invoke).
 */
package com.navercorp.pinpoint.bootstrap.microservice;

public class DegradeContext {
}
