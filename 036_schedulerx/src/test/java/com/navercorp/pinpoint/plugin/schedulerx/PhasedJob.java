package com.navercorp.pinpoint.plugin.schedulerx;

import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.processor.JavaProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;

/**
 * The job processor named in profiler.schedulerx.processors (the pom's surefire settings). Not nested in the test,
 * so that it loads (woven) only when the test makes it.
 */
public class PhasedJob extends JavaProcessor {

    @Override
    public void preProcess(JobContext context) {
    }

    @Override
    public ProcessResult process(JobContext context) {
        return new ProcessResult(true);
    }

    @Override
    public ProcessResult postProcess(JobContext context) {
        return null;
    }
}
