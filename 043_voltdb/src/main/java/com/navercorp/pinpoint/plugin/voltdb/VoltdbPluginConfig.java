/*
 * Takes the profiler configuration but reads no settings from it and stores nothing.
 */
package com.navercorp.pinpoint.plugin.voltdb;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;

public class VoltdbPluginConfig {

    public VoltdbPluginConfig(ProfilerConfig config) {
    }
}
