/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the registered scenario handlers, by name.
 */
package com.alibaba.apm.common.scenario;

import com.alibaba.apm.common.scenario.handler.K8sEagleEyeInterceptorHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EagleEyeInterceptorHandlers {

    private static final Map<String, K8sEagleEyeInterceptorHandler> K8S_HANDLERS = new ConcurrentHashMap<>();

    private EagleEyeInterceptorHandlers() {
    }

    public static void register(String name, K8sEagleEyeInterceptorHandler handler) {
        K8S_HANDLERS.put(name, handler);
    }

    public static Map<String, K8sEagleEyeInterceptorHandler> getK8sEagleEyeInterceptorHandlers() {
        return K8S_HANDLERS;
    }
}
