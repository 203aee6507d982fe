package com.navercorp.pinpoint.common;

/**
 * Settings given to the agent on its command line.
 */
public final class PinpointArgumentAnalyzer {

    private PinpointArgumentAnalyzer() {
    }

    /**
     * Text appended to each transaction type: system property pinpoint.txTypeSuffix, "" when unset.
     */
    public static String getTxTypeSuffix() {
        return System.getProperty("pinpoint.txTypeSuffix", "");
    }
}
