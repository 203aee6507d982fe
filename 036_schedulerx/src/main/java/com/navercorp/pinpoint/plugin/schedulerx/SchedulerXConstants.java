package com.navercorp.pinpoint.plugin.schedulerx;

/**
 * Has no members; the private constructor prevents instantiation.
 */
public final class SchedulerXConstants {
    private SchedulerXConstants() {
    }
}
