/*
 * Checks the Lettuce 4 weaving against a live local Redis. Each test runs its client calls inside
 * LettuceEvents.of, which returns the frames recorded meanwhile, and then asserts on them with the
 * LettuceEvents helpers.
 */
package com.alibaba.arms.apm.plugin.redis.lettuce;

import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.Frame;
import com.lambdaworks.redis.RedisClient;
import com.lambdaworks.redis.RedisException;
import com.lambdaworks.redis.RedisURI;
import com.lambdaworks.redis.api.StatefulRedisConnection;
import com.lambdaworks.redis.cluster.RedisClusterClient;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Lettuce 4 (com.lambdaworks.redis), woven by the stand-in agent, against Debian's redis-server on 127.0.0.1:6379 and a
 * one-node cluster.
 */
@RunWith(AgentRunner.class)
public class Lettuce4PluginTest {

    @Test
    public void singleNodeConnectAndCommandsAreRecorded() throws Exception {
        RedisClient client = RedisClient.create();
        List<Frame> events = LettuceEvents.of(() -> {
            try (StatefulRedisConnection<String, String> connection = client.connect(RedisURI.create("redis://127.0.0.1:6379"))) {
                connection.sync().set("lettuce4:k", "v");
                assertEquals("v", connection.sync().get("lettuce4:k"));
            }
        });
        client.shutdown();
        LettuceEvents.assertSingleNode(events, "lettuce4:k", "");
    }

    @Test
    public void connectionMadeOutsideATraceKeepsItsEndPoint() throws Exception {
        RedisClient client = RedisClient.create();
        try (StatefulRedisConnection<String, String> connection = client.connect(RedisURI.create("redis://127.0.0.1:6379"))) {
            // The connection is opened before the capture starts. The end point in the first frame
            // must therefore come from the field filled at connect time, not from a recorded
            // connect.
            List<Frame> events = LettuceEvents.of(() -> connection.sync().set("lettuce4:k", "v"));
            assertEquals("127.0.0.1:6379", events.get(0).getEndPoint());
        }
        client.shutdown();
    }

    @Test
    public void clusterConnectIsRecordedWithTheClusterNodes() throws Exception {
        try (RedisClusterNode node = new RedisClusterNode()) {
            // One seed URI on the node's port; assertClusterConnect checks the recorded connect
            // against that port.
            RedisClusterClient client = RedisClusterClient.create(RedisURI.create("127.0.0.1", node.port));
            List<Frame> events = LettuceEvents.of(() -> {
                // The failure is swallowed so that the frames recorded before it can still be
                // checked.
                try {
                    client.connect().close();
                } catch (RedisException e) {
                    // this Lettuce line cannot read Redis 7's COMMAND reply, which the connect asks the node for
                }
            });
            // The client is shut down inside the node's try block, so it is released before the
            // node closes.
            client.shutdown();
            LettuceEvents.assertClusterConnect(events, node.port);
        }
    }
}
