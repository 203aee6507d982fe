/*
 * Checks that, with replay on, a get call on an empty LocalStore returns the value stored for a
 * recorded call. Before the tests, a record for LocalStore:get("k1", 5) with result "recorded" is
 * written to the local H2 datasource. The test then makes that call inside a trace and looks for a
 * span event with the replay annotation.
 */
package com.navercorp.pinpoint.plugin.interceptor;

import com.dorsavex.trace.yittrace.replay.datasource.DefaultReplayKeyBuilder;
import com.dorsavex.trace.yittrace.replay.datasource.h2.H2Rows;
import com.dorsavex.trace.yittrace.replay.datasource.modle.PerpetualDataType;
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
 * Replays the configured get call from a recorded call stored in the local H2 datasource (replay execution:
 * profiler.replay.enable, -Dpinpoint.replay.init.datasource=toLocal,h2:yitcommon).
 */
@RunWith(AgentRunner.class)
public class YitCommonGetReplayTest {

    @BeforeClass
    public static void storeRecordedGet() throws Exception {
        // This key is built the same way the recorder builds it: the YIT_COMMON data type, the api
        // "class:get", the argument types and values, and Object as the return type.
        DefaultReplayKeyBuilder meta = new DefaultReplayKeyBuilder();
        meta.setDataType(RecordDataType.YIT_COMMON.getCode());
        meta.setApi(LocalStore.class.getName() + ":get");
        meta.setArgs(new Class<?>[]{String.class, int.class}, new Object[]{"k1", 5});
        meta.setReturnType(Object.class.getName());
        RecordEvent get = new RecordEvent();
        get.setId(1);
        get.setMeta(meta.buildKey());
        get.setResult(BaseData.create(String.class, "recorded"));
        // The H2 directory comes from a system property, and the rows are closed once the record
        // is added.
        try (H2Rows rows = new H2Rows(System.getProperty("yittrace.replay.local.datasource.h2.dir"), "yitcommon")) {
            // Stored under transaction "tx" with id 1 as an event.
            rows.add("tx", 1, PerpetualDataType.EVENT, "app", get);
        }
    }

    @Test
    public void getIsAnsweredFromTheRecordedCall() {
        // The store holds nothing, so "recorded" can only come from the replayed record.
        LocalStore empty = new LocalStore();
        Trace trace = Agent.getTraceContext().newTraceObject();
        assertEquals("recorded", empty.get("k1", 5));
        trace.close();
        boolean tagged = false;
        // Any span event of the trace may carry the replay annotation, so every one is checked.
        for (Frame event : ((DefaultTrace) trace).getSpanEvents()) {
            tagged |= "YIT-REPLAY(YIT_COMMON_CACHE):exist".equals(event.getAttributes().get(AnnotationKey.YIT_REPLAY_META.getName()));
        }
        // The trace's text is the failure message.
        assertTrue(trace.toString(), tagged);
    }
}
