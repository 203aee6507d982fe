/*
 * Reads the profiler.junit.enable flag once, at construction, and defaults to true when the
 * setting is absent.
 */
package com.navercorp.pinpoint.plugin.junit;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;

public class JunitConfiguration {
    private final boolean junitEnabled;

    public JunitConfiguration(ProfilerConfig config) {
        this.junitEnabled = config.readBoolean("profiler.junit.enable", true);
    }

    public boolean isJunitEnabled() {
        return this.junitEnabled;
    }
}
