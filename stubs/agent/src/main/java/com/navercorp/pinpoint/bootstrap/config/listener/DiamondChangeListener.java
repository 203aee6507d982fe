/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): told the new settings when the agent's settings change (ProfilerConfig.addListener).
 */
package com.navercorp.pinpoint.bootstrap.config.listener;

import java.util.Map;
import java.util.Properties;

public interface DiamondChangeListener {

    void action(Properties properties, Map<String, Object> context);
}
