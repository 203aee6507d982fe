/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the Dubbo state-router chains of this process, by key;
 * rebuildAll() asks each to rebuild (as when an outlier instruction changes).
 */
package com.navercorp.pinpoint.bootstrap.microservice.outlier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StateRouterChainCollector {

    private static final Map<String, IStateRouterChain> CHAINS = new ConcurrentHashMap<String, IStateRouterChain>();

    private StateRouterChainCollector() {
    }

    public static void addStateRouterChain(String key, IStateRouterChain chain) {
        if (key != null && chain != null) {
            CHAINS.put(key, chain);
        }
    }

    public static void rebuildAll() {
        for (IStateRouterChain chain : CHAINS.values()) {
            chain.loop(true);
        }
    }
}
