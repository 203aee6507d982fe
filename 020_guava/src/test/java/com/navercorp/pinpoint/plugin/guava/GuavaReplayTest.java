/*
 * Checks that a cache read in replay mode is answered from a stored recording rather than from the
 * cache. Before the tests run, one recorded getIfPresent read of key "k" with result "recorded" is
 * written to the local H2 datasource. The test then reads "k" from an empty cache inside a trace.
 * It expects the recorded value back and a span event carrying the replay tag.
 */
package com.navercorp.pinpoint.plugin.guava;

import com.dorsavex.trace.yittrace.replay.datasource.DefaultReplayKeyBuilder;
import com.dorsavex.trace.yittrace.replay.datasource.h2.H2Rows;
import com.dorsavex.trace.yittrace.replay.datasource.modle.PerpetualDataType;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;
import com.navercorp.pinpoint.yittrace.record.result.BaseData;
import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Replays a cache read from a recorded read stored in the local H2 datasource (replay execution: profiler.replay.enable,
 * -Dpinpoint.replay.init.datasource=toLocal,h2:guava).
 */
@RunWith(AgentRunner.class)
public class GuavaReplayTest {

    /**
     * Runs once before the test, so the row is in the datasource before any replayed read looks
     * for it.
     */
    @BeforeClass
    public static void storeRecordedRead() throws Exception {
        DefaultReplayKeyBuilder meta = new DefaultReplayKeyBuilder();
        meta.setDataType(RecordDataType.GUAVA_CACHE.getCode());
        // The API names the class and method as "class:method", the form the recorded getIfPresent
        // read is stored under.
        meta.setApi("com.google.common.cache.LocalCache$LocalManualCache:getIfPresent");
        // getIfPresent takes an Object, so the argument type is Object.class while the value is
        // the key "k".
        meta.setArgs(new Class<?>[]{Object.class}, new Object[]{"k"});
        meta.setReturnType(Object.class.getName());
        RecordEvent read = new RecordEvent();
        read.setId(1);
        read.setMeta(meta.buildKey());
        // The stored result is the String "recorded", which the replayed read must return.
        read.setResult(BaseData.create(String.class, "recorded"));
        // The H2 directory comes from a system property; the name "guava" selects the datasource
        // used for this plugin.
        try (H2Rows rows = new H2Rows(System.getProperty("yittrace.replay.local.datasource.h2.dir"), "guava")) {
            // The row ties the event to transaction "tx", id 1, event type and application "app".
            rows.add("tx", 1, PerpetualDataType.EVENT, "app", read);
        }
    }

    @Test
    public void cacheReadIsAnsweredFromTheRecordedRead() {
        // The cache is empty, so a non-null result can only come from the replayed recording.
        Cache<String, String> empty = CacheBuilder.newBuilder().build();
        Trace trace = Agent.getTraceContext().newTraceObject();
        // The value check comes before trace.close(), so the read happens while the trace is
        // current.
        assertEquals("recorded", empty.getIfPresent("k"));
        trace.close();
        boolean tagged = false;
        // The test passes if any span event in the trace carries the replay tag with the
        // GUAVA_CACHE type and the "exist" outcome.
        for (Frame event : ((DefaultTrace) trace).getSpanEvents()) {
            tagged |= "YIT-REPLAY(GUAVA_CACHE):exist".equals(event.getAttributes().get(AnnotationKey.YIT_REPLAY_META.getName()));
        }
        // The trace's text is the failure message, so a failure shows what was recorded.
        assertTrue(trace.toString(), tagged);
    }
}
