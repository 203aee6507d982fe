/*
 * Runs real set and get calls through the woven client inside one trace, then checks both the span
 * events and the recorded data, including which arguments the recorder drops.
 */
package com.navercorp.pinpoint.plugin.arcus;

import com.navercorp.pinpoint.bootstrap.context.RecordData;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.recorder.RecordStore;
import com.navercorp.pinpoint.bootstrap.recorder.YitRecorder;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;
import net.spy.memcached.MemcachedClient;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The ARCUS memcached client, woven by the stand-in agent (recording on), against Debian's memcached on 127.0.0.1:11211.
 */
@RunWith(AgentRunner.class)
public class ArcusPluginTest {

    @Test
    public void callsAreRecordedWithTheirArgumentsFiltered() throws Exception {
        MemcachedClient client = new MemcachedClient(new InetSocketAddress("127.0.0.1", 11211));
        // Cleared after the client is built, so any records made while connecting do not shift the
        // indexes checked below.
        RecordStore.clear();
        Trace trace = Agent.getTraceContext().newTraceObject();
        // Calling get() on the returned future waits for the reply and gives the set's record its
        // TRUE result.
        assertEquals(Boolean.TRUE, client.set("arcus:k", 60, "v").get());
        assertEquals("v", client.get("arcus:k"));
        trace.close();
        client.shutdown();

        List<String> events = new ArrayList<>();
        for (Frame event : ((DefaultTrace) trace).getSpanEvents()) {
            assertEquals(ArcusConstants.MEMCACHED, event.getServiceType());
            events.add(event.getApi().getMethodName());
        }
        // One event per client call, in call order.
        assertEquals(Arrays.asList("set", "get"), events);
        List<RecordData> recorded = RecordStore.getRecorded().get(0).getEventDatas();
        Object ignored = YitRecorder.getIgnoreArgValue();
        // For set, only the key is kept: expiry and value are replaced by the recorder's ignore
        // marker, while get keeps its single key argument.
        assertArrayEquals(new Object[]{"arcus:k", ignored, ignored}, recorded.get(0).getArgs());
        assertEquals(Boolean.TRUE, recorded.get(0).getResult());
        assertArrayEquals(new Object[]{"arcus:k"}, recorded.get(1).getArgs());
        assertEquals("v", recorded.get(1).getResult());
    }
}
