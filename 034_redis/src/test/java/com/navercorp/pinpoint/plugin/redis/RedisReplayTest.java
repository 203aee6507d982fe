/*
 * Checks that, with replay on, Jedis calls are answered from recorded data rather than from a
 * server. A recorded get is written into the local H2 store once before the tests; the test then
 * calls get and ping on a client aimed at port 1 and reads, from each span event's replay-meta
 * attribute, where each answer came from: the stored record for get and a fixed result for ping.
 */
package com.navercorp.pinpoint.plugin.redis;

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
import redis.clients.jedis.Jedis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Replays Jedis commands from a recorded call stored in the local H2 datasource (replay execution:
 * profiler.replay.enable, -Dpinpoint.replay.init.datasource=toLocal,h2:redis). The client points at a closed port:
 * nothing reaches a server.
 */
@RunWith(AgentRunner.class)
public class RedisReplayTest {

    @BeforeClass
    public static void storeRecordedGet() throws Exception {
        // The key is built from data type, API name, argument types and values, and return type,
        // so its API and its argument "k" match the get("k") call the test makes, which is
        // answered from this record.
        DefaultReplayKeyBuilder meta = new DefaultReplayKeyBuilder();
        meta.setDataType(RecordDataType.REDIS.getCode());
        meta.setApi("redis.clients.jedis.Jedis:get");
        meta.setArgs(new Class<?>[]{String.class}, new Object[]{"k"});
        meta.setReturnType(Object.class.getName());
        RecordEvent get = new RecordEvent();
        get.setId(1);
        get.setMeta(meta.buildKey());
        get.setResult(BaseData.create(String.class, "recorded"));
        // The row goes into the store named "redis" under the directory the system property gives,
        // filed under transaction "tx", id 1, as an EVENT of application "app".
        try (H2Rows rows = new H2Rows(System.getProperty("yittrace.replay.local.datasource.h2.dir"), "redis")) {
            rows.add("tx", 1, PerpetualDataType.EVENT, "app", get);
        }
    }

    @Test
    public void commandsAreAnsweredFromRecordedDataWithoutAServer() {
        Trace trace = Agent.getTraceContext().newTraceObject();
        try (Jedis jedis = new Jedis("127.0.0.1", 1)) {
            assertEquals("recorded", jedis.get("k"));
            assertEquals("PONG", jedis.ping());
            // Closed before the span events are read so both calls' events are complete; the
            // expected list follows the call order, get then ping.
            trace.close();
            List<Object> from = new ArrayList<>();
            for (Frame event : ((DefaultTrace) trace).getSpanEvents()) {
                from.add(event.getAttributes().get(AnnotationKey.YIT_REPLAY_META.getName()));
            }
            assertEquals(Arrays.asList("YIT-REPLAY(REDIS):yit.replay.data.from:DATASOURCE",
                    "YIT-REPLAY(REDIS):yit.replay.data.from:Static Replay Result"), from);
        }
    }
}
