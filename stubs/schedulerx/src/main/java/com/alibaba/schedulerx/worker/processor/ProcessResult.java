/*
 * Stand-in: part of a small working replacement of the SchedulerX 2 job worker (com.alibaba.schedulerx is not on
 * Maven Central). What a job run ended with: SUCCESS or FAILED, and a result text.
 */
package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.common.domain.InstanceStatus;

public class ProcessResult {

    private final InstanceStatus status;
    private final String result;

    public ProcessResult(boolean success) {
        this(success, null);
    }

    public ProcessResult(boolean success, String result) {
        this.status = success ? InstanceStatus.SUCCESS : InstanceStatus.FAILED;
        this.result = result;
    }

    public InstanceStatus getStatus() {
        return status;
    }

    public String getResult() {
        return result;
    }
}
