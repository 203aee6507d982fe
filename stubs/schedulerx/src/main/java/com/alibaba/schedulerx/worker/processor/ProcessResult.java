/*
 * Stand-in: part of a small working replacement of the SchedulerX 2 job worker (com.alibaba.schedulerx is not on
 * Maven Central). What a job run ended with: SUCCESS or FAILED.
 */
package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.common.domain.InstanceStatus;

public class ProcessResult {

    private final InstanceStatus status;

    public ProcessResult(boolean success) {
        this.status = success ? InstanceStatus.SUCCESS : InstanceStatus.FAILED;
    }

    public InstanceStatus getStatus() {
        return status;
    }
}
