/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the gray-routing rules and settings in force. The real agent
 * has them pushed; here they are read from the settings when this class loads and each time the agent settings
 * change: profiler.micro.service.dynamic.router.envs (the envs of this node, see EnvUtils.parseEnv),
 * profiler.micro.service.canary.rest.rules (JSON object: provider app id -> list of RestRule) and
 * profiler.micro.service.canary.dubbo.rules (JSON object: provider app id -> list of ArgumentRule).
 */
package com.navercorp.pinpoint.bootstrap.microservice.canary;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.microservice.JsonText;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceSettings;
import com.navercorp.pinpoint.profiler.stub.Agent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CanaryConstants {

    /** ms from which a routing step is logged as slow */
    public static final long WARN_TIME = 50L;

    public static volatile String DYNAMIC_ROUTER_ENVS = MicroServiceSettings.get("profiler.micro.service.dynamic.router.envs", "");
    public static volatile Map<String, List<RestRule>> REST_RULES = rules("profiler.micro.service.canary.rest.rules", RestRule.class);
    private static volatile Map<String, List<ArgumentRule>> dubboArgsRules = rules("profiler.micro.service.canary.dubbo.rules", ArgumentRule.class);

    /** RocketMQ consumer tags this node does not consume, replaced by the ons-tags command */
    public static volatile Set<String> ROCKET_MQ_CONSUMER_EXCLUDED_TAGS = new HashSet<String>();
    public static volatile boolean ROCKET_MQ_EXCLUDED_TAG_CHANGE_FLAG = false;

    private static final Set<String> APP_IDS = ConcurrentHashMap.newKeySet();

    static {
        ProfilerConfig config = Agent.getTraceContext() == null ? null : Agent.getTraceContext().getProfilerConfig();
        if (config != null) {
            config.addListener((properties, changes) -> {
                DYNAMIC_ROUTER_ENVS = MicroServiceSettings.get("profiler.micro.service.dynamic.router.envs", "");
                REST_RULES = rules("profiler.micro.service.canary.rest.rules", RestRule.class);
                dubboArgsRules = rules("profiler.micro.service.canary.dubbo.rules", ArgumentRule.class);
            });
        }
    }

    private CanaryConstants() {
    }

    public static Map<String, List<ArgumentRule>> getDubboArgsRules() {
        return dubboArgsRules;
    }

    /** every HTTP rule, of all provider apps */
    public static List<RestRule> getHTTPRules() {
        List<RestRule> all = new ArrayList<RestRule>();
        for (List<RestRule> rules : REST_RULES.values()) {
            all.addAll(rules);
        }
        return all;
    }

    /** notes a provider app this node calls */
    public static void putAppId(String appId) {
        if (appId != null) {
            APP_IDS.add(appId);
        }
    }

    private static <T> Map<String, List<T>> rules(String key, Class<T> type) {
        Map<String, List<T>> rules = new LinkedHashMap<String, List<T>>();
        Object parsed = JsonText.parse(MicroServiceSettings.get(key, ""));
        if (parsed instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) parsed).entrySet()) {
                rules.put(String.valueOf(entry.getKey()), JsonText.parseList(JsonText.toJson(entry.getValue()), type));
            }
        }
        return rules;
    }
}
