package com.alibaba.arms.apm.plugin.redis.lettuce;

import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.Frame;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisException;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.InetSocketAddress;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Lettuce 5 (io.lettuce.core), woven by the stand-in agent, against Debian's redis-server on 127.0.0.1:6379 and a
 * one-node cluster.
 */
@RunWith(AgentRunner.class)
public class Lettuce5PluginTest {

    @Test
    public void singleNodeConnectAndCommandsAreRecorded() throws Exception {
        RedisClient client = RedisClient.create();
        List<Frame> events = LettuceEvents.of(() -> {
            // Connecting inside the trace gives the first event, connectStandalone; set and get
            // then give the second and third events.
            try (StatefulRedisConnection<String, String> connection = client.connect(RedisURI.create("redis://127.0.0.1:6379"))) {
                connection.sync().set("lettuce5:k", "v");
                assertEquals("v", connection.sync().get("lettuce5:k"));
            }
        });
        // The client is shut down after of has returned its list, so nothing shutdown records can
        // appear among the checked events.
        client.shutdown();
        // The suffix starts with a newline, which separates the call text from the
        // endpoint=host:port part.
        LettuceEvents.assertSingleNode(events, "lettuce5:k", "\nendpoint=127.0.0.1:6379");
    }

    @Test
    public void connectionFromAFutureTakesItsRemoteAddress() throws Exception {
        RedisClient client = RedisClient.create();
        List<Frame> events = LettuceEvents.of(() -> {
            // The test expects exactly one event, so the pub/sub connect itself records no LETTUCE
            // event and the publish is events.get(0).
            try (StatefulRedisPubSubConnection<String, String> connection = client.connectPubSub(RedisURI.create("redis://127.0.0.1:6379"))) {
                connection.sync().publish("lettuce5:channel", "m");
            }
        });
        client.shutdown();
        // the future's remote address as text, the address the connection was asked for
        String remote = InetSocketAddress.createUnresolved("127.0.0.1", 6379).toString();
        assertEquals(1, events.size());
        // For pub/sub the endpoint is the text of an unresolved InetSocketAddress, not the plain
        // host:port that the first test's connection reports.
        assertEquals(remote, events.get(0).getEndPoint());
        assertTrue(LettuceEvents.call(events.get(0)).endsWith(".publish(\"lettuce5:channel\",\"m\")\nendpoint=" + remote));
    }

    @Test
    public void connectionsMadeOutsideATraceKeepTheirEndPoints() throws Exception {
        RedisClient client = RedisClient.create();
        // Both connections are opened before the trace starts, so the trace holds only the set and
        // the publish, and their endpoints come from what each connection kept when it was made.
        try (StatefulRedisConnection<String, String> connection = client.connect(RedisURI.create("redis://127.0.0.1:6379"));
             StatefulRedisPubSubConnection<String, String> pubSub = client.connectPubSub(RedisURI.create("redis://127.0.0.1:6379"))) {
            List<Frame> events = LettuceEvents.of(() -> {
                connection.sync().set("lettuce5:k", "v");
                pubSub.sync().publish("lettuce5:channel", "m");
            });
            assertEquals("127.0.0.1:6379", events.get(0).getEndPoint());
            assertEquals(InetSocketAddress.createUnresolved("127.0.0.1", 6379).toString(), events.get(1).getEndPoint());
        }
        client.shutdown();
    }

    @Test
    public void clusterConnectIsRecordedWithTheClusterNodes() throws Exception {
        // try-with-resources stops the node and removes its directory once the test ends.
        try (RedisClusterNode node = new RedisClusterNode()) {
            RedisClusterClient client = RedisClusterClient.create(RedisURI.create("127.0.0.1", node.port));
            List<Frame> events = LettuceEvents.of(() -> {
                // A RedisException is swallowed, so the recorded events are checked even when the
                // connect fails partway.
                try {
                    client.connect().close();
                } catch (RedisException e) {
                    // this Lettuce line cannot read Redis 7's COMMAND reply, which the connect asks the node for
                }
            });
            client.shutdown();
            // Only the first two events are checked: the connect with the node's host:port, then
            // the COMMAND call.
            LettuceEvents.assertClusterConnect(events, node.port);
        }
    }
}
