/*
 * Shared keys and defaults for source, agent, project and tenant data and for warm-up settings,
 * including short aliases for the warm-up property names.
 */
package com.navercorp.pinpoint.plugin.micro.service.common;

import java.util.HashMap;
import java.util.Map;

public class MseCommonConstants {
    public static final String SOURCE_KEY = "source";
    public static final String AGENT_REGION = "agentRegion";
    public static final String AGENT_VPC_ID = "agentVpcId";
    public static final String PROJECT_NAME = "project.name";
    public static final String TENANT_ID = "tenant.id";
    /**
     * The key constants are declared below but, being compile-time String constants, are inlined,
     * so the keys are the full property names, not null; for example
     * "profiler.micro.service.warmup.weight" maps to "wt". The map itself stays mutable.
     */
    public static final Map<String, String> WARMUP_PAIRS = new HashMap<String, String>() {{
        put(TIMESTAMP_KEY, "ts");
        put(WEIGHT_KEY, "wt");
        put(WARMUP_TIME_KEY, "t");
        put(WARMUP_FUNC_TYPE, "fc");

    }};
    public static final String TIMESTAMP_KEY = "profiler.micro.service.warmup.timestamp";
    public static final String WEIGHT_KEY = "profiler.micro.service.warmup.weight";
    public static final String WARMUP_TIME_KEY = "profiler.micro.service.warmup.time";
    public static final String WARMUP_FUNC_TYPE = "profiler.micro.service.warmup.func.type";
    public static final String WARMUP_ENABLE = "profiler.micro.service.warmup.enable";
 
    public static final String DEFAULT_WARMUP_FUNC_TYPE = "2";
    public static final String DEFAULT_WEIGHT = "100";
    /**
     * Built with String.valueOf, so unlike the literal constants it is not a compile-time
     * constant; its value is "600".
     */
    public static final String DEFAULT_WARMUP = String.valueOf(600);
    public static final String DUBBO_WATMUP_KEY = "warmup";
    public static final int WARMUP_UNIT = 1000;

    public static final String CLIENT_DEFAULT_WEIGHT = "100";
    public static final String CLIENT_DEFAULT_WARMUP = "0";

    public static final String CLIENT_DEFAULT_WARMUP_FUNC_TYPE = "2";
}
