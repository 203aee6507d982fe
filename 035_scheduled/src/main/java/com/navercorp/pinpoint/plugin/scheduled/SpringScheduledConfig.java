/*
 * Reads the profiler.springScheduled.enable flag from the profiler configuration, defaulting to
 * true, so plugin setup can skip instrumentation when disabled.
 */
package com.navercorp.pinpoint.plugin.scheduled;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;

public class SpringScheduledConfig {

  private boolean springScheduledEnabled = true;

  public SpringScheduledConfig(ProfilerConfig config) {
    this.springScheduledEnabled = config.readBoolean("profiler.springScheduled.enable", true);
  }

  public boolean isSpringScheduledEnabled() {
    return springScheduledEnabled;
  }
}
