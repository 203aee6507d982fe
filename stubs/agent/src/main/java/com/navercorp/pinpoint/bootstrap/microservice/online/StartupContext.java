/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): whether this node is ready for traffic: once brought online
 * by command (hasOnline), or when no lossless rule holds its registration back, or once the rule's delay has passed
 * since the JVM started.
 */
package com.navercorp.pinpoint.bootstrap.microservice.online;

import com.navercorp.pinpoint.bootstrap.microservice.lossless.LossLessRule;
import com.navercorp.pinpoint.bootstrap.microservice.lossless.LosslessRuleConstants;

import java.lang.management.ManagementFactory;

public final class StartupContext {

    public static volatile boolean hasOnline = false;

    private StartupContext() {
    }

    public static boolean readiness() {
        if (hasOnline) {
            return true;
        }
        LossLessRule rule = LosslessRuleConstants.LOSS_LESS_RULE;
        if (rule == null || !Boolean.TRUE.equals(rule.getEnable()) || rule.getDelayTime() == null) {
            return true;
        }
        return ManagementFactory.getRuntimeMXBean().getUptime() >= rule.getDelayTime() * 1000L;
    }
}
