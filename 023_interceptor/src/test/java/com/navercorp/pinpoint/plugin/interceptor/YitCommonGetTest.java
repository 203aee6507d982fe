/*
 * Runs the configured LocalStore.get inside a trace with recording on. It checks both the span
 * event (service type and the argument list) and the record (data type, api, args and result). A
 * second test checks that a null argument shows as "null" in the argument list.
 */
package com.navercorp.pinpoint.plugin.interceptor;

import com.navercorp.pinpoint.bootstrap.context.RecordData;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.recorder.RecordStore;
import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.plugin.YitCommonConstants;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * A configured get call under the stand-in agent with profiler.record.enable on.
 */
@RunWith(AgentRunner.class)
public class YitCommonGetTest {

    @Test
    public void getIsASpanEventAndIsRecorded() {
        LocalStore store = new LocalStore();
        store.put("k1", 5, "v1");
        // Clearing means the first recorded entry read below is this call.
        RecordStore.clear();
        Trace trace = Agent.getTraceContext().newTraceObject();
        assertEquals("v1", store.get("k1", 5));
        trace.close();

        List<Frame> events = ((DefaultTrace) trace).getSpanEvents();
        assertEquals(1, events.size());
        assertEquals(YitCommonConstants.SERVICE_TYPE, events.get(0).getServiceType());
        // Arguments are joined with commas, so ("k1", 5) becomes "k1,5".
        assertEquals("k1,5", events.get(0).getAttributes().get(AnnotationKey.ARGSN.getName()));

        // The first event of the first recorded entry is the get call.
        RecordData get = RecordStore.getRecorded().get(0).getEventDatas().get(0);
        assertEquals(RecordDataType.YIT_COMMON.getCode(), get.getDataType());
        assertEquals(LocalStore.class.getName() + ":get", get.getApi());
        assertArrayEquals(new Object[]{"k1", 5}, get.getArgs());
        assertEquals("v1", get.getResult());
    }

    @Test
    public void nullArgumentIsRecordedAsNull() {
        Trace trace = Agent.getTraceContext().newTraceObject();
        // Nothing was stored, so the map gives null for the null key.
        assertEquals(null, new LocalStore().get(null, 5));
        trace.close();

        // The null argument is written as the text "null" in the list.
        assertEquals("null,5", ((DefaultTrace) trace).getSpanEvents().get(0).getAttributes().get(AnnotationKey.ARGSN.getName()));
    }
}
