/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the service id the micro-service rules are keyed by, and the
 * app ids of the providers this node calls (their rules are the ones it needs).
 */
package com.navercorp.pinpoint.bootstrap.microservice.common;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CommonConstants {

    private static final Set<String> SUBSCRIBED_APP_IDS = ConcurrentHashMap.newKeySet();

    private CommonConstants() {
    }

    /** path:version:group, an absent part empty: "com.foo.Api:1.0.0:" */
    public static String getServiceId(String path, String version, String group) {
        return path + ":" + (version == null ? "" : version) + ":" + (group == null ? "" : group);
    }

    public static void addSubscribeAppId(String appId) {
        if (appId != null && !appId.isEmpty()) {
            SUBSCRIBED_APP_IDS.add(appId);
        }
    }
}
