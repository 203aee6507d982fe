/*
 * Reads the plugin's on/off switch and the list of job processor class names from the profiler
 * configuration once, at construction; SchedulerXPlugin checks the switch and then instruments
 * each listed class.
 */
package com.navercorp.pinpoint.plugin.schedulerx;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;

import java.util.ArrayList;
import java.util.List;

public class SchedulerXConfig {

    /**
     * The constructor overwrites this default with the configured value, which is also true when
     * the key is absent.
     */
    private boolean schedulerXEnabled = true;
    private final List<String> processors = new ArrayList<String>();

    public SchedulerXConfig(ProfilerConfig config) {
        this.schedulerXEnabled = config.readBoolean("profiler.schedulerx.enable", true);
        // The job processor classes (comma list of class names) whose phase methods are traced.
        for (String name : config.readString("profiler.schedulerx.processors", "").split(",")) {
            // Blank entries are skipped, so an empty property gives an empty list, and " a, ,b"
            // gives [a, b]; duplicates are kept.
            if (!name.trim().isEmpty()) {
                processors.add(name.trim());
            }
        }
    }

    public boolean isSchedulerXEnabled() {
        return schedulerXEnabled;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<String> getProcessors() {
        return processors;
    }

}
