/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent):  a plug-in, found with ServiceLoader.
 */
package com.navercorp.pinpoint.bootstrap.plugin;

public interface ProfilerPlugin {

    void setup(ProfilerPluginSetupContext context);
}
