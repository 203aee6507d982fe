/*
 * Stand-in: the arms logger interface; the same calls as common.log.PLogger.
 */
package com.navercorp.pinpoint.common.arms.logging;

public interface PLogger extends com.navercorp.pinpoint.common.log.PLogger {
}
