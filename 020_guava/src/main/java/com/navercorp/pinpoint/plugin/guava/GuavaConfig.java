/*
 * Reads two Guava profiling switches from the profiler configuration once, at construction, and
 * exposes them through getters; GuavaPlugin uses the first to decide whether to instrument caches
 * and the second to decide whether to add replay interceptors.
 */
package com.navercorp.pinpoint.plugin.guava;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;

public class GuavaConfig {


    private final boolean profileCache;
    private final boolean profileReplayCacheEnable;

    public GuavaConfig(ProfilerConfig config) {
        // Both keys default to false, so nothing is instrumented unless the configuration turns it
        // on.
        this.profileCache = config.readBoolean("profiler.guava.cache",false);
        this.profileReplayCacheEnable = config.readBoolean("profiler.replay.guava.cache.enable",false);
    }


    public boolean isProfileCache() {
        return profileCache;
    }

    public boolean isProfileReplayCacheEnable(){
        return this.profileReplayCacheEnable;
    }

    @Override
    public String toString() {
        return "GuavaConfig{" +
                "profileCache=" + profileCache +
                '}';
    }
}
