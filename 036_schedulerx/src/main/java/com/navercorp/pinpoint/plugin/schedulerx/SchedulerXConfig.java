package com.navercorp.pinpoint.plugin.schedulerx;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;

public class SchedulerXConfig {

    private boolean schedulerXEnabled = true;

    public SchedulerXConfig(ProfilerConfig config) {
        // Defaults to enabled when profiler.schedulerx.enable is absent from the profiler
        // configuration.
        this.schedulerXEnabled = config.readBoolean("profiler.schedulerx.enable", true);
    }

    public boolean isSchedulerXEnabled() {
        return schedulerXEnabled;
    }

}
