/*
 * Reads the DSF plugin's on/off switch once from the profiler configuration, defaulting to enabled
 * when profiler.dsf.enable is absent, and exposes it read-only.
 */
package com.navercorp.pinpoint.plugin.dsf;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;

public class DsfConfiguration {
    private final boolean dsfEnabled;

    public DsfConfiguration(ProfilerConfig config) {
        this.dsfEnabled = config.readBoolean("profiler.dsf.enable", true);
    }

    public boolean isDsfEnabled() {
        return dsfEnabled;
    }

    @Override
    public String toString() {
        return "DsfConfiguration{" +
                "dsfEnabled=" + dsfEnabled +
                '}';
    }
}
