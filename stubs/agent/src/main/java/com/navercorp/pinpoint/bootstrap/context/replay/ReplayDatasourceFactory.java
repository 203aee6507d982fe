/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): makes the agent's ReplayDatasource; the class is
 * named in the agent configuration.
 */
package com.navercorp.pinpoint.bootstrap.context.replay;

import com.navercorp.pinpoint.bootstrap.config.ReplayConfig;

public interface ReplayDatasourceFactory {

    void setConfig(ReplayConfig replayConfig, String appName);

    ReplayDatasource create();
}
