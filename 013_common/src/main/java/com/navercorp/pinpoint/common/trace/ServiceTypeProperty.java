/*
 * Stand-in: properties a service type may carry.
 */
package com.navercorp.pinpoint.common.trace;

public enum ServiceTypeProperty {
    TERMINAL,
    QUEUE,
    RECORD_STATISTICS,
    INCLUDE_DESTINATION_ID,
    ALIAS
}
