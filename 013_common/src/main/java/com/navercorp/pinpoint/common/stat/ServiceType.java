package com.navercorp.pinpoint.common.stat;

/**
 * Which side of a service a metric is kept for.
 */
public enum ServiceType {
    DUBBO,
    DUBBO_CONSUMER
}
