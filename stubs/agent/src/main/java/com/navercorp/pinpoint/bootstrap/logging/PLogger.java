/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the host logger (the same calls as common.log.PLogger).
 */
package com.navercorp.pinpoint.bootstrap.logging;

public interface PLogger extends com.navercorp.pinpoint.common.log.PLogger {
}
