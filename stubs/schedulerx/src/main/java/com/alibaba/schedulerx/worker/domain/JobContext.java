/*
 * Stand-in: part of a small working replacement of the SchedulerX 2 job worker (com.alibaba.schedulerx is not on
 * Maven Central). One job run as the worker hands it to the processor.
 */
package com.alibaba.schedulerx.worker.domain;

import org.joda.time.DateTime;

public class JobContext {

    private long jobId;
    private long jobInstanceId;
    private String jobName;
    private String groupId;
    private String executeMode;
    private String jobParameters;
    private DateTime scheduleTime;

    public long getJobId() {
        return jobId;
    }

    public JobContext setJobId(long jobId) {
        this.jobId = jobId;
        return this;
    }

    public long getJobInstanceId() {
        return jobInstanceId;
    }

    public JobContext setJobInstanceId(long jobInstanceId) {
        this.jobInstanceId = jobInstanceId;
        return this;
    }

    public String getJobName() {
        return jobName;
    }

    public JobContext setJobName(String jobName) {
        this.jobName = jobName;
        return this;
    }

    public String getGroupId() {
        return groupId;
    }

    public JobContext setGroupId(String groupId) {
        this.groupId = groupId;
        return this;
    }

    /** standalone, broadcast, sharding ... */
    public String getExecuteMode() {
        return executeMode;
    }

    public JobContext setExecuteMode(String executeMode) {
        this.executeMode = executeMode;
        return this;
    }

    public String getJobParameters() {
        return jobParameters;
    }

    public JobContext setJobParameters(String jobParameters) {
        this.jobParameters = jobParameters;
        return this;
    }

    public DateTime getScheduleTime() {
        return scheduleTime;
    }

    public JobContext setScheduleTime(DateTime scheduleTime) {
        this.scheduleTime = scheduleTime;
        return this;
    }

    /** the run's id across the cluster: job id, instance id */
    public String getUniqueId() {
        return jobId + "_" + jobInstanceId;
    }
}
