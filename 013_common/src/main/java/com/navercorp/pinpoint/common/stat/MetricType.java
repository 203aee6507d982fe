package com.navercorp.pinpoint.common.stat;

/**
 * Kind of a metric: a count of events, or a count with the time taken.
 */
public enum MetricType {
    Counter,
    Timer
}
