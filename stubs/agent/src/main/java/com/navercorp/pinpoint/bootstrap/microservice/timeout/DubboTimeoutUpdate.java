/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a timeout override for one Dubbo service: the URL parameters
 * to set (e.g. timeout, or <method>.timeout) in ms, and the version of the rule it came from.
 */
package com.navercorp.pinpoint.bootstrap.microservice.timeout;

import java.util.Map;

public class DubboTimeoutUpdate {

    private final Map<String, Long> updateConfig;
    private final String updateVersion;

    public DubboTimeoutUpdate(Map<String, Long> updateConfig, String updateVersion) {
        this.updateConfig = updateConfig;
        this.updateVersion = updateVersion;
    }

    public Map<String, Long> getUpdateConfig() {
        return updateConfig;
    }

    public String getUpdateVersion() {
        return updateVersion;
    }
}
