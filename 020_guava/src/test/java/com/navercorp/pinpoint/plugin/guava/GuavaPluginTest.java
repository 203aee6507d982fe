/*
 * Checks the Guava cache plugin in two ways. The first test checks that each cache read becomes a
 * span event tagged with whether the key was found. The second checks that a read is captured in
 * the record store with its key and result. Each test runs its cache calls inside a fresh trace
 * using inTrace, which closes the trace and returns it once the agent lists it as finished.
 */
package com.navercorp.pinpoint.plugin.guava;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.navercorp.pinpoint.bootstrap.context.RecordData;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.recorder.RecordStore;
import com.navercorp.pinpoint.bootstrap.recorder.ResultRecorder;
import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Reads from a real Guava cache under the stand-in agent (profiler.guava.cache and profiler.record.enable on).
 */
@RunWith(AgentRunner.class)
public class GuavaPluginTest {

    /**
     * Runs the calls in a new trace and closes it, then finds that same object among the finished
     * traces by identity; an AssertionError means the trace never reached the finished list.
     */
    private static DefaultTrace inTrace(Runnable calls) {
        Trace trace = Agent.getTraceContext().newTraceObject();
        calls.run();
        trace.close();
        for (DefaultTrace finished : Agent.finishedTraces()) {
            if (finished == trace) {
                return finished;
            }
        }
        throw new AssertionError("trace not finished");
    }

    @Test
    public void cacheReadsAreSpanEventsWithTheFoundTag() {
        // The cache holds only "k", so reads of "x" miss.
        Cache<String, String> cache = CacheBuilder.newBuilder().build();
        cache.put("k", "v");
        // Three reads in order: one hit, one miss, and a bulk read of two keys of which one is
        // present.
        DefaultTrace trace = inTrace(() -> {
            cache.getIfPresent("k");
            cache.getIfPresent("x");
            cache.getAllPresent(Arrays.asList("k", "x"));
        });
        List<Object> found = new ArrayList<>();
        for (Frame event : trace.getSpanEvents()) {
            // Every span event in the trace must be a Guava cache event; any other event fails the
            // test here.
            assertEquals(GuavaConstants.GUAVA, event.getServiceType());
            found.add(event.getApi().getMethodName() + "=" + event.getAttributes().get(GuavaConstants.CACHE_EXIST.getName()));
        }
        // Expected tags in call order: "exist" for the hit, "null" for the miss, and "1" for
        // getAllPresent, the count of keys found out of the two asked.
        assertEquals(Arrays.asList("getIfPresent=exist", "getIfPresent=null", "getAllPresent=1"), found);
    }

    @Test
    public void cacheReadsAreRecordedWithoutTheLoader() throws Exception {
        Cache<String, String> cache = CacheBuilder.newBuilder().build();
        // Clearing first makes the store hold only what this test records, so exactly one recorder
        // is expected.
        RecordStore.clear();
        inTrace(() -> {
            try {
                // The key is absent, so get runs the loader and returns "loaded".
                cache.get("k", () -> "loaded");
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so the loader's failure is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
        List<ResultRecorder> recorded = RecordStore.getRecorded();
        // One recorder for the one traced get call.
        assertEquals(1, recorded.size());
        RecordData read = recorded.get(0).getEventDatas().get(0);
        assertEquals(RecordDataType.GUAVA_CACHE.getCode(), read.getDataType());
        // The API string holds a class part before ':' and the method name after it; only the
        // method name is compared.
        assertEquals("get", read.getApi().substring(read.getApi().indexOf(':') + 1));
        // The args hold only the key; the loader argument is not among them.
        assertArrayEquals(new Object[]{"k"}, read.getArgs());
        // The loader's value is stored as the result of the read.
        assertEquals("loaded", read.getResult());
    }
}
