/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the lossless online rule in force. The real agent has it
 * pushed; here it is read from the settings profiler.micro.service.lossless.enable / .delay.time / .warmup.time
 * (seconds) when this class loads and each time the agent settings change; with no .enable setting there is none.
 */
package com.navercorp.pinpoint.bootstrap.microservice.lossless;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceSettings;
import com.navercorp.pinpoint.profiler.stub.Agent;

public final class LosslessRuleConstants {

    public static final Boolean CLOSE = Boolean.FALSE;

    public static volatile LossLessRule LOSS_LESS_RULE = fromSettings();

    /** when the first call reached a warming-up provider */
    public static volatile Long startWarmupTime;

    static {
        ProfilerConfig config = Agent.getTraceContext() == null ? null : Agent.getTraceContext().getProfilerConfig();
        if (config != null) {
            config.addListener((properties, changes) -> LOSS_LESS_RULE = fromSettings());
        }
    }

    private LosslessRuleConstants() {
    }

    static LossLessRule fromSettings() {
        String enable = MicroServiceSettings.get("profiler.micro.service.lossless.enable", null);
        if (enable == null) {
            return null;
        }
        String delay = MicroServiceSettings.get("profiler.micro.service.lossless.delay.time", null);
        return new LossLessRule(Boolean.valueOf(enable), delay == null ? null : Integer.valueOf(delay),
                MicroServiceSettings.getInt("profiler.micro.service.lossless.warmup.time", 0));
    }
}
