package com.navercorp.pinpoint.plugin.redis;

import com.navercorp.pinpoint.bootstrap.arms.threadpool.ThreadPoolMetricsContainer;
import com.navercorp.pinpoint.bootstrap.arms.threadpool.ThreadPoolMetricsExporter;
import com.navercorp.pinpoint.bootstrap.context.RecordData;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.recorder.RecordStore;
import com.navercorp.pinpoint.bootstrap.recorder.ResultRecorder;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Jedis 3, woven by the stand-in agent (recording on), against Debian's redis-server on 127.0.0.1:6379.
 */
@RunWith(AgentRunner.class)
public class RedisPluginTest {

    /**
     * Lets a test block written as a lambda throw checked exceptions, which a plain Runnable would
     * not allow.
     */
    private interface Calls {
        void run() throws Exception;
    }

    /** runs the calls in a trace of their own and returns its REDIS span events, in order */
    private static List<Frame> redisEvents(Calls calls) throws Exception {
        // The trace is opened before the calls run so their interceptors attach events to it, and
        // closed after the block so it has ended before its events are read.
        Trace trace = Agent.getTraceContext().newTraceObject();
        calls.run();
        trace.close();
        List<Frame> events = new ArrayList<>();
        for (Frame event : ((DefaultTrace) trace).getSpanEvents()) {
            // Events of other service types are dropped; the connect and close events in the
            // pooled test pass this filter, so they carry the REDIS type too.
            if (RedisConstants.REDIS.equals(event.getServiceType())) {
                events.add(event);
            }
        }
        return events;
    }

    @Test
    public void commandsAreTracedWithTheirReplySizes() throws Exception {
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            List<Frame> events = redisEvents(() -> {
                jedis.set("redis:k", "value");
                assertEquals("value", jedis.get("redis:k"));
                jedis.del("redis:k");
            });
            List<String> calls = new ArrayList<>();
            for (Frame event : events) {
                assertEquals("127.0.0.1:6379", event.getEndPoint());
                assertEquals("REDIS", event.getDestinationId());
                // Each entry joins the method name with its REDIS_IO attribute, giving strings
                // such as "set 2"; the list keeps the order the calls were made in.
                calls.add(event.getApi().getMethodName() + " " + event.getAttributes().get(AnnotationKey.REDIS_IO.getName()));
            }
            assertEquals(Arrays.asList("set 2", "get 5", "del 4"), calls);
        }
    }

    @Test
    public void pipelinedResultIsRecordedWhenItsResponseIsRead() throws Exception {
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            // Set outside the traced block and before the store is cleared, so neither its span
            // event nor its recorded data reaches the assertions below.
            jedis.set("redis:p", "piped");
            RecordStore.clear();
            List<Frame> events = redisEvents(() -> {
                Pipeline pipeline = jedis.pipelined();
                Response<String> response = pipeline.get("redis:p");
                pipeline.sync();
                assertEquals("piped", response.get());
            });
            // Two get events are expected: one when the command is queued on the pipeline, one
            // when the Response is read after sync; the second must come from the Response class.
            assertEquals(Arrays.asList("get", "get"), Arrays.asList(events.get(0).getApi().getMethodName(), events.get(1).getApi().getMethodName()));
            assertEquals(Response.class.getName(), events.get(1).getApi().getClassName());
            List<ResultRecorder> recorded = RecordStore.getRecorded();
            // The last recorder holds the read of the pipelined reply; its first event names the
            // PipelineBase method that queued the command, with the value read back as its result.
            RecordData read = recorded.get(recorded.size() - 1).getEventDatas().get(0);
            assertEquals("redis.clients.jedis.PipelineBase:get", read.getApi());
            assertEquals("piped", read.getResult());
        }
    }

    @Test
    public void pooledClientsKeepTheirEndPoint() throws Exception {
        try (JedisPool pool = new JedisPool("127.0.0.1", 6379)) {
            List<String> calls = new ArrayList<>();
            // Borrowing and returning the connection happen inside the block, so the pool's
            // connect and close events land in the trace along with set and del.
            for (Frame event : redisEvents(() -> {
                try (Jedis jedis = pool.getResource()) {
                    jedis.set("redis:pooled", "v");
                    jedis.del("redis:pooled");
                }
            })) {
                calls.add(event.getApi().getMethodName() + " " + event.getEndPoint());
            }
            assertEquals(Arrays.asList("connect 127.0.0.1:6379", "connect 127.0.0.1:6379", "set 127.0.0.1:6379",
                    "del 127.0.0.1:6379", "close 127.0.0.1:6379"), calls);
        }
    }

    @Test
    public void poolExportsItsMetrics() {
        try (JedisPool pool = new JedisPool("127.0.0.1", 6379)) {
            List<ThreadPoolMetricsExporter> exporters = ThreadPoolMetricsContainer.getInstance().getExporters();
            // The exporter registered last is taken as the one for the pool just built, so this
            // relies on no other pool registering in between.
            ThreadPoolMetricsExporter exporter = exporters.get(exporters.size() - 1);
            assertEquals("Jedis", exporter.getType());
            try (Jedis jedis = pool.getResource()) {
                jedis.ping();
                // With one connection borrowed the active count is 1; the maximum of 8 is asserted
                // for a pool built with no pool config of its own.
                assertEquals(1, exporter.getActiveCount());
                assertEquals(8, exporter.getMaxPoolSize());
            }
            // Once the try block has returned the connection, none is active but one stays in the
            // pool, so the pool size is 1.
            assertEquals(0, exporter.getActiveCount());
            assertEquals(1, exporter.getPoolSize());
        }
    }
}
