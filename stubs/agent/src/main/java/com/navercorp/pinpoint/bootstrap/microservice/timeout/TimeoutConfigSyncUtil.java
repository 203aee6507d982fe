/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the Dubbo timeout overrides in force. The real agent has them
 * pushed; here they are the setting profiler.micro.service.timeout.rules, written
 * <serviceId>=<param>:<ms>[,<param>:<ms>...][;<serviceId>=...] with the service id of CommonConstants.getServiceId.
 * A service's version is the hash of its rule text, so a changed rule is a new version; a rule removed from the
 * setting rolls the service back. removeDubboServiceUpdate drops a service's rule until its text changes.
 */
package com.navercorp.pinpoint.bootstrap.microservice.timeout;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceSettings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TimeoutConfigSyncUtil {

    private static final Map<String, String> REMOVED = new ConcurrentHashMap<String, String>();

    private TimeoutConfigSyncUtil() {
    }

    public static DubboTimeoutUpdate getDubboServiceUpdate(String serviceId) {
        String rule = rules().get(serviceId);
        if (rule == null || rule.equals(REMOVED.get(serviceId))) {
            return null;
        }
        Map<String, Long> config = new LinkedHashMap<String, Long>();
        for (String item : rule.split(",")) {
            int colon = item.lastIndexOf(':');
            if (colon > 0) {
                try {
                    config.put(item.substring(0, colon).trim(), Long.valueOf(item.substring(colon + 1).trim()));
                } catch (NumberFormatException e) {
                    // not a number: left out
                }
            }
        }
        return new DubboTimeoutUpdate(config, Integer.toHexString(rule.hashCode()));
    }

    public static void removeDubboServiceUpdate(String serviceId) {
        String rule = rules().get(serviceId);
        if (rule != null) {
            REMOVED.put(serviceId, rule);
        }
    }

    private static Map<String, String> rules() {
        Map<String, String> rules = new LinkedHashMap<String, String>();
        for (String entry : MicroServiceSettings.get("profiler.micro.service.timeout.rules", "").split(";")) {
            int eq = entry.indexOf('=');
            if (eq > 0) {
                rules.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
            }
        }
        return rules;
    }
}
