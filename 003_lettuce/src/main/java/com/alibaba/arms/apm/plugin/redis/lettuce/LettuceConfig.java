/*
 * Reads the profiler setting profiler.lettuce.enable into a flag, which is true when the key is
 * absent. toString renders the flag as, for example, RedisPluginConfig{enable=false}.
 */
package com.alibaba.arms.apm.plugin.redis.lettuce;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;

public class LettuceConfig {
    private boolean enable = true;

    public LettuceConfig(final ProfilerConfig src) {
        this.enable = src.readBoolean("profiler.lettuce.enable", true);
    }

    public boolean isEnable() {
        return enable;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("RedisPluginConfig{");
        builder.append("enable=");
        builder.append(enable);
        builder.append('}');
        return builder.toString();
    }
}
