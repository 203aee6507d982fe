/*
 * Runs jobs through the worker's ThreadContainer and ThreadContainerPool and checks the traces and
 * pool metrics the agent produces. Each run should end as a root trace of service type SCHEDULERX
 * named "jobId(jobName)", carrying a unique id, group id and scheduling delay, with processor
 * phases as span events and a failed result marking the span. Job's two latches let a test hold a
 * run inside process, which the pool test uses to see a busy thread; the other tests release it
 * first so the run ends at once.
 */
package com.navercorp.pinpoint.plugin.schedulerx;

import com.alibaba.schedulerx.worker.container.ThreadContainer;
import com.alibaba.schedulerx.worker.container.ThreadContainerPool;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.processor.JavaProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;
import com.navercorp.pinpoint.bootstrap.arms.threadpool.ThreadPoolFactory;
import com.navercorp.pinpoint.bootstrap.plugin.monitor.ThreadPoolMonitor;
import com.navercorp.pinpoint.common.arms.constants.CustomAnnotationConstants;
import com.navercorp.pinpoint.common.arms.constants.ServiceTypeConstants;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;
import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job runs of the SchedulerX worker (its stand-in), woven by the stand-in agent.
 */
@RunWith(AgentRunner.class)
public class SchedulerXPluginTest {

    static class Job extends JavaProcessor {
        final CountDownLatch running = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        @Override
        public ProcessResult process(JobContext context) throws Exception {
            running.countDown();
            // Waits at most ten seconds for release, so a job whose release is never counted down
            // still ends.
            release.await(10, TimeUnit.SECONDS);
            // The result is a failure only for the parameters "bad", which the failure test
            // passes.
            return new ProcessResult(!"bad".equals(context.getJobParameters()));
        }
    }

    static JobContext context(long jobId, String name, String parameters) {
        // The instance id is jobId * 10, so job 42 gets 420 and the unique id "42_420"; the
        // schedule time is set 250 ms back so the recorded delay is at least 250 ms.
        return new JobContext().setJobId(jobId).setJobInstanceId(jobId * 10).setJobName(name).setGroupId("g1")
                .setExecuteMode("standalone").setJobParameters(parameters).setScheduleTime(DateTime.now().minusMillis(250));
    }

    static Frame span(String rpcName) {
        return trace(rpcName).getSpan();
    }

    /**
     * Looks only at traces already finished and never waits, so the tests rely on start having
     * completed the run before they search.
     */
    static DefaultTrace trace(String rpcName) {
        for (DefaultTrace trace : Agent.finishedTraces()) {
            if (rpcName.equals(trace.getSpan().getRpcName())) {
                return trace;
            }
        }
        throw new AssertionError("no trace " + rpcName + " in " + Agent.finishedTraces());
    }

    @Test
    public void jobRunIsARootTrace() {
        Job job = new Job();
        job.release.countDown();
        // Release is counted down first, so process returns at once.
        new ThreadContainer(context(42, "report", "ok"), job).start();
        Frame span = span("42(report)");
        assertEquals(ServiceTypeConstants.SCHEDULERX, span.getServiceType());
        assertEquals("42_420", span.getAttributes().get(CustomAnnotationConstants.SCHEDULERX_UNIQUEID_ANNOTATION.getName()));
        assertEquals("g1", span.getAttributes().get(CustomAnnotationConstants.SCHEDULERX_GROUP_ID_ANNOTATION.getName()));
        String delay = (String) span.getAttributes().get(CustomAnnotationConstants.SCHEDULERX_DELAY_ANNOTATION.getName());
        // The delay is a string such as "260ms"; the number before the suffix must be at least the
        // 250 ms set in context.
        assertTrue(delay, delay.endsWith("ms") && Long.parseLong(delay.replace("ms", "")) >= 250);
        assertEquals(null, span.get("status"));
    }

    @Test
    public void processorPhasesAreSpanEventsOfTheJobRun() throws Exception {
        // made by reflection: a plain "new" makes the verifier load PhasedJob with this class, before the agent starts
        JavaProcessor job = (JavaProcessor) PhasedJob.class.getDeclaredConstructor().newInstance();
        new ThreadContainer(context(45, "phased", "ok"), job).start();
        List<String> phases = new ArrayList<>();
        for (Frame event : trace("45(phased)").getSpanEvents()) {
            phases.add(event.getApi().getMethodName());
        }
        assertEquals(Arrays.asList("preProcess", "process", "postProcess"), phases);
    }

    @Test
    public void failedResultMarksTheSpan() {
        Job job = new Job();
        job.release.countDown();
        new ThreadContainer(context(43, "import", "bad"), job).start();
        Frame span = span("43(import)");
        assertEquals(Boolean.FALSE, span.get("status"));
        assertEquals("failed", span.get("errorCode"));
    }

    @Test
    public void poolExecutorsAreMonitored() throws Exception {
        ThreadContainerPool pool = new ThreadContainerPool();
        List<ThreadPoolMonitor> monitors = ThreadPoolFactory.getInstance().getThreadPoolMonitors(ServiceTypeConstants.SCHEDULERX);
        // The monitor registered last is taken as the one for the pool just created.
        ThreadPoolMonitor monitor = monitors.get(monitors.size() - 1);
        Job job = new Job();
        pool.submit(new ThreadContainer(context(44, "sync", "ok"), job));
        // Once the job signals it is inside process, exactly one pool thread is busy, and it stays
        // busy until release is counted down.
        assertTrue(job.running.await(10, TimeUnit.SECONDS));
        assertEquals(1, monitor.getActiveCount());
        job.release.countDown();
        // The released job must have finished by the time destroy returns, as the following
        // assertion requires no active thread.
        pool.destroy(440);
        assertEquals(0, monitor.getActiveCount());
    }
}
