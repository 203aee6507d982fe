/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): scenario settings, read from the ProfilerConfig (profiler.scenario.profile.enable, default false).
 */
package com.navercorp.pinpoint.bootstrap.arms.scenario;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;

public class ScenarioConfig {

    private final boolean profileScenarioEnable;

    public ScenarioConfig(ProfilerConfig config) {
        this.profileScenarioEnable = config.readBoolean("profiler.scenario.profile.enable", false);
    }

    public boolean isProfileScenarioEnable() {
        return profileScenarioEnable;
    }
}
