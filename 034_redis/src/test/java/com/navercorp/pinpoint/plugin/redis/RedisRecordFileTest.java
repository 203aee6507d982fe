package com.navercorp.pinpoint.plugin.redis;

import com.dorsavex.trace.yittrace.replay.datasource.builder.ReplayDatasourceFactoryImpl;
import com.navercorp.pinpoint.bootstrap.config.ReplayConfig;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDatasource;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayEvent;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.yittrace.record.result.BaseData;
import org.junit.Test;
import org.junit.runner.RunWith;
import redis.clients.jedis.Jedis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A record run leaves its calls in the H2 file its settings name (record execution:
 * -Dpinpoint.replay.init.datasource=toLocal,h2:redis-record), and the replay datasource reads them back with their
 * argument types: an int argument decodes as an int, and a null result is stored as none.
 */
@RunWith(AgentRunner.class)
public class RedisRecordFileTest {

    @Test
    public void recordedCallsAreReadFromTheH2File() {
        Trace trace = Agent.getTraceContext().newTraceObject();
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.set("redis:file", "recorded");
            assertEquals("rec", jedis.substr("redis:file", 0, 2));
            jedis.del("redis:file");
            jedis.get("redis:file");
        }
        trace.close();

        ReplayDatasourceFactoryImpl factory = new ReplayDatasourceFactoryImpl();
        factory.setConfig(ReplayConfig.getOrCreate(Agent.getTraceContext().getProfilerConfig()), "app");
        ReplayDatasource datasource = factory.create();
        ReplayEvent substr = null;
        ReplayEvent get = null;
        for (Object event : datasource.getReplayData(trace.getTraceId().getTransactionId(), trace.getTraceId().getSpanId()).getAllEvents()) {
            if ("redis.clients.jedis.Jedis:substr".equals(((ReplayEvent) event).getApi())) {
                substr = (ReplayEvent) event;
            }
            if ("redis.clients.jedis.Jedis:get".equals(((ReplayEvent) event).getApi())) {
                get = (ReplayEvent) event;
            }
        }
        assertEquals(2, datasource.getReplayDecoder().convertMetaValue(substr.getArgBaseDatas().get(2), null));
        assertEquals("rec", ((BaseData) substr.getApiResult()).getData());
        // a call that returned null is stored with no result, so a replay answers it as a recorded null
        assertNull(get.getApiResult());
    }
}
