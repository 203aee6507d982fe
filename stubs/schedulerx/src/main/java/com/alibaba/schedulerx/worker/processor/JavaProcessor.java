/*
 * Stand-in: part of a small working replacement of the SchedulerX 2 job worker (com.alibaba.schedulerx is not on
 * Maven Central). A job written in Java: the worker runs preProcess, process and postProcess in turn.
 */
package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.worker.domain.JobContext;

public abstract class JavaProcessor {

    public void preProcess(JobContext context) throws Exception {
    }

    public abstract ProcessResult process(JobContext context) throws Exception;

    public ProcessResult postProcess(JobContext context) {
        return null;
    }
}
