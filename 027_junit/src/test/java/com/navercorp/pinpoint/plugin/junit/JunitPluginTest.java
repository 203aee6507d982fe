/*
 * Runs a nested JUnit suite, Sample, after weaving JUnit's classes, and checks that each test
 * method becomes a root trace of the JUnit test service type and a task of one replay command. One
 * Sample method reads the recorded request injected into TraceContext; the other fails and finds
 * no data. The test then compares three things in turn: the run's result, the spans keyed by rpc
 * name, and the lines of the in-memory replay reporter.
 */
package com.navercorp.pinpoint.plugin.junit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.navercorp.pinpoint.bootstrap.context.replay.report.InMemoryReplayReporter;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;
import com.navercorp.pinpoint.yittrace.junit.repeater.aide.TraceContext;
import com.navercorp.pinpoint.yittrace.junit.repeater.aide.annotation.TraceIndex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runners.model.FrameworkMethod;

/**
 * A JUnit run inside the test, with JUnit woven by the stand-in agent and replay on
 * (surefire's system properties).
 */
public class JunitPluginTest {

    public static class Sample {
        @Test
        @TraceIndex(txId = "agent^1^7", spanId = 7)
        public void readsTheRecordedRequest() {
            // With RecordedSpansDatasourceFactory's data, span 7's single request argument is
            // "order-7", and getArg(0) returns it as stored.
            assertEquals("order-7", TraceContext.getSpanDatum().getSpanData("agent^1^7", 7).getRequest().getArg(0));
        }

        @Test
        public void fails() {
            // Without a TraceIndex the method gets no span data, so the thread's TraceContext is
            // still null.
            assertNull(TraceContext.getSpanDatum());
            fail("meant to fail");
        }
    }

    @Test
    public void eachTestMethodIsARootTraceAndAReplayTask() throws Exception {
        // started here, not by AgentRunner, so that only the inner run is woven: JUnit's classes are
        // loaded already and are woven again, while this method's own call runs the old code
        Agent.start();
        // Retransformation re-weaves FrameworkMethod and JUnitCore, which are already loaded.
        // Clearing the finished traces afterwards leaves only the inner run's spans to inspect.
        Agent.getInstrumentation().retransformClasses(FrameworkMethod.class, JUnitCore.class);
        Agent.clearFinishedTraces();

        Result result = new JUnitCore().run(Request.aClass(Sample.class).getRunner());

        assertEquals(2, result.getRunCount());
        assertEquals(1, result.getFailureCount());
        assertEquals("fails", result.getFailures().get(0).getDescription().getMethodName());

        Map<String, Frame> spans = new HashMap<>();
        for (DefaultTrace trace : Agent.finishedTraces()) {
            // Only spans of the JUnit test type are kept, keyed by rpc names of the form
            // Class:method.
            if (trace.getSpan().getServiceType() == JunitConstants.JUNIT_TEST_TYPE) {
                spans.put(trace.getSpan().getRpcName(), trace.getSpan());
            }
        }
        assertNull(spans.get("Sample:readsTheRecordedRequest").getException());
        assertNotNull(spans.get("Sample:fails").getException());

        List<String> reports = ((InMemoryReplayReporter) Agent.getTraceContext().getReplayContext().getCommandStatReporter()).getLines();
        assertTrue(reports.toString(), reports.contains("command 1 start JUNIT_TEST"));
        assertTrue(reports.toString(), reports.contains("command 1 created 2 tasks"));
        // Two tasks, one per Sample method: both started and both completed, and the failing
        // method is counted once under fail.
        assertTrue(reports.toString(), reports.contains("command 1 finish tasks=2 started=2 complete=2 fail=1"));
    }
}
