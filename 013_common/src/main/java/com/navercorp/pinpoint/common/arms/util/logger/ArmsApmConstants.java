/*
 * Holds agent settings shared across the process as public static fields: two final name-length
 * limits, fixed mode names, and non-final defaults that any code can reassign, so every reader
 * sees one shared copy.
 */
package com.navercorp.pinpoint.common.arms.util.logger;

/**
 * System constants.
 * 
 */
public final class ArmsApmConstants {

    public static final int APPLICATION_NAME_MAX_LEN = 24;
    public static final int AGENT_NAME_MAX_LEN = 24;

    public static String agentDir = "/tmp/";
    public static String licenseKey = "";
    public static String agentId = "";
    public static String agentUUID = "";
    public static String agentPath = "";
    public static String regionId = "";
    public static String userId = "";
    public static String appId = "";
    public static String appName = "";
    public static String serverIp = "";
    public static String region = "";
    public static String namespace = "";
    /**
     * These length limits start at 128, 1024, 512 and 256 and stay mutable, unlike the final name
     * limits above.
     */
    public static int callStackMaxLength = 128;
    public static int callSQLMaxLength = 1024;
    public static String agentEnv = "DEFAULT";
    public static String agentCustomArgs = "";
    public static int paramMaxLength = 512;
    public static int eachParamMaxLength = 256;
    public static boolean isFcScenario = false;
    public static boolean enableStackCompress = true;
    public static String mscLicenseKey = "";
    public static String mscAppId = "";
    public static String mscAppName = "";
    public static String mode = "";

    /**
     * Six fixed mode names; mode defaults to an empty string, which equals none of them.
     */
    public final static String AGENT_MODE_EDAS = "EDAS";
    public final static String AGENT_MODE_MSC = "MSC";
    public final static String AGENT_MODE_ARMS = "ARMS";
    public final static String AGENT_MODE_ARMS_MSC = "ARMS&MSC";
    public final static String AGENT_MODE_EDASMSC = "edasmsc";
    public static final String AGENT_MODE_FC = "FC";

    /**
     * Stays zero until some code assigns a start time.
     */
    public static long agentStartTimestamp = 0;

}
