/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent):  what a plug-in's setup receives.
 */
package com.navercorp.pinpoint.bootstrap.plugin;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;

public interface ProfilerPluginSetupContext {

    ProfilerConfig getConfig();
}
