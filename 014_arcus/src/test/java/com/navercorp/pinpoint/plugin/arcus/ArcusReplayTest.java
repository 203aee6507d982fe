/*
 * Stores one recorded asyncGet in the local H2 data source before any test runs. The first test
 * then checks that in replay mode the client answers from that record with no server, and the
 * second that a replayed bulk future rethrows a recorded failure.
 */
package com.navercorp.pinpoint.plugin.arcus;

import com.dorsavex.trace.yittrace.replay.datasource.DefaultReplayKeyBuilder;
import com.dorsavex.trace.yittrace.replay.datasource.h2.H2Rows;
import com.dorsavex.trace.yittrace.replay.datasource.modle.PerpetualDataType;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.plugin.arcus.record.ReplayFutureUtils;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.yittrace.record.result.BaseData;
import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;
import net.spy.memcached.MemcachedClient;
import net.spy.memcached.internal.BulkFuture;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.InetSocketAddress;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Replays a memcached read from a recorded call stored in the local H2 datasource (replay execution:
 * profiler.replay.enable, -Dpinpoint.replay.init.datasource=toLocal,h2:arcus). The client points at a closed port and
 * its constructor does nothing: nothing reaches a server.
 */
@RunWith(AgentRunner.class)
public class ArcusReplayTest {

    @BeforeClass
    public static void storeRecordedRead() throws Exception {
        // Describes the call to replay: data type, "class:method" API, argument types with values,
        // and return type; the test's asyncGet("k") has to match it.
        DefaultReplayKeyBuilder meta = new DefaultReplayKeyBuilder();
        meta.setDataType(RecordDataType.MEMCACHED.getCode());
        meta.setApi("net.spy.memcached.MemcachedClient:asyncGet");
        meta.setArgs(new Class<?>[]{String.class}, new Object[]{"k"});
        meta.setReturnType(Object.class.getName());
        RecordEvent read = new RecordEvent();
        read.setId(1);
        read.setMeta(meta.buildKey());
        read.setResult(BaseData.create(String.class, "recorded"));
        // The directory comes from a system property, and the name "arcus" matches the h2:arcus
        // data source that the replay run is configured with; try-with-resources closes the rows
        // after the add.
        try (H2Rows rows = new H2Rows(System.getProperty("yittrace.replay.local.datasource.h2.dir"), "arcus")) {
            rows.add("tx", 1, PerpetualDataType.EVENT, "app", read);
        }
    }

    @Test
    public void readIsADoneFutureOfTheRecordedValue() throws Exception {
        // Nothing listens on port 1; the null connection shows that the constructor body was
        // skipped.
        MemcachedClient client = new MemcachedClient(new InetSocketAddress("127.0.0.1", 1));
        assertNull(client.getMemcachedConnection());
        Trace trace = Agent.getTraceContext().newTraceObject();
        Future<Object> read = client.asyncGet("k");
        trace.close();
        // The future is already complete when it is returned, so get() does not wait.
        assertTrue(read.isDone());
        assertEquals("recorded", read.get());
    }

    @Test
    public void bulkReadOfAFailedCallThrowsItsException() {
        IllegalStateException failure = new IllegalStateException("recorded failure");
        // Built directly from a null value and a failure, without any client call.
        BulkFuture<?> read = (BulkFuture<?>) ReplayFutureUtils.createFuture(BulkFuture.class, null, failure);
        // getSome throws the recorded exception itself, the same instance, not wrapped.
        assertSame(failure, assertThrows(IllegalStateException.class, () -> read.getSome(1, TimeUnit.SECONDS)));
    }
}
