/*
 * Starts a Spring context whose two @Scheduled jobs each run once, one returning and one throwing,
 * and checks that each run finished as a root trace of service type SPRING_SCHEDULED named by
 * class and method, with the exception kept on the failing span. The shared latch tells the test
 * when both jobs have run; span then finds each finished trace by its RPC name and fails if none
 * matches.
 */
package com.navercorp.pinpoint.plugin.scheduled;

import com.navercorp.pinpoint.common.arms.constants.ServiceTypeConstants;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Spring runs two @Scheduled methods; each run is a root trace of its own, woven by the stand-in agent.
 */
@RunWith(AgentRunner.class)
public class SpringScheduledPluginTest {

    /**
     * Counted down once by each job; the 60-second fixed delay keeps each job to a single run
     * while the test lasts.
     */
    static final CountDownLatch RUNS = new CountDownLatch(2);

    @Configuration(proxyBeanMethods = false)
    @EnableScheduling
    public static class Jobs {
        @Scheduled(fixedDelay = 60000)
        public void cleanup() {
            RUNS.countDown();
        }

        @Scheduled(fixedDelay = 60000)
        public void fail() {
            // Counted down before the throw, so the latch still reaches zero when this job fails.
            RUNS.countDown();
            throw new IllegalStateException("job failed");
        }
    }

    private static Frame span(String rpcName) {
        for (DefaultTrace trace : Agent.finishedTraces()) {
            if (rpcName.equals(trace.getSpan().getRpcName())) {
                return trace.getSpan();
            }
        }
        throw new AssertionError("no trace " + rpcName + " in " + Agent.finishedTraces());
    }

    @Test
    public void eachScheduledRunIsARootTrace() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Jobs.class)) {
            assertTrue(RUNS.await(10, TimeUnit.SECONDS));
            // The latch opens inside the job bodies, before their traces end; the short sleep
            // gives both traces time to finish before the context is closed and the spans are
            // searched.
            Thread.sleep(200);
        }
        Frame ok = span(Jobs.class.getName() + ".cleanup");
        assertEquals(ServiceTypeConstants.SPRING_SCHEDULED, ok.getServiceType());
        assertEquals("run", ok.getApi().getMethodName());
        assertEquals(null, ok.getException());
        assertEquals("job failed", span(Jobs.class.getName() + ".fail").getException().getMessage());
    }
}
