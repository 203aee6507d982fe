/*
 * Stand-in: part of a small working replacement of the SchedulerX 2 job worker (com.alibaba.schedulerx is not on
 * Maven Central). The end states of a job instance.
 */
package com.alibaba.schedulerx.common.domain;

public enum InstanceStatus {
    SUCCESS(4, "success"),
    FAILED(5, "failed");

    private final int value;
    private final String enDesc;

    InstanceStatus(int value, String enDesc) {
        this.value = value;
        this.enDesc = enDesc;
    }

    public int getValue() {
        return value;
    }

    public String getEnDesc() {
        return enDesc;
    }
}
