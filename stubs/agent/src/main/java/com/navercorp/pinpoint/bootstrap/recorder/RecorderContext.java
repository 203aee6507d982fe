/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): what the recorders are configured with: the
 * packages whose objects are recorded as values.
 */
package com.navercorp.pinpoint.bootstrap.recorder;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.ReplayConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecorderContext {

    private final List<String> recordPackages;

    private RecorderContext(List<String> recordPackages) {
        this.recordPackages = Collections.unmodifiableList(recordPackages);
    }

    public static RecorderContext getOrCreate(ProfilerConfig profilerConfig) {
        List<String> packages = new ArrayList<>();
        for (String name : ReplayConfig.getOrCreate(profilerConfig).getProfilerRecordPackages().split(",")) {
            if (!name.trim().isEmpty()) {
                packages.add(name.trim());
            }
        }
        return new RecorderContext(packages);
    }

    public List<String> getRecordPackages() {
        return recordPackages;
    }
}
