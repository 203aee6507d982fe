/*
 * Stand-in: part of a small working replacement of the SchedulerX 2 job worker (com.alibaba.schedulerx is not on
 * Maven Central). Runs one job run in the current thread and reports how it ended: the processor's result, FAILED when
 * it threw (the exception is then rethrown). The real worker sends the report to its server, which this stand-in
 * does not have.
 */
package com.alibaba.schedulerx.worker.container;

import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.processor.JavaProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;

public class ThreadContainer implements Runnable {

    private final JobContext context;
    private final JavaProcessor processor;

    public ThreadContainer(JobContext context, JavaProcessor processor) {
        this.context = context;
        this.processor = processor;
    }

    public JobContext getContext() {
        return context;
    }

    public void start() {
        ProcessResult result = new ProcessResult(false);
        try {
            processor.preProcess(context);
            result = processor.process(context);
            ProcessResult post = processor.postProcess(context);
            if (post != null) {
                result = post;
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            reportTaskStatus(result, "127.0.0.1");
        }
    }

    @Override
    public void run() {
        start();
    }

    public void reportTaskStatus(ProcessResult result, String workerAddr) {
    }
}
