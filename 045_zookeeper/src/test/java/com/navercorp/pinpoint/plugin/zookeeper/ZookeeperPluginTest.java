package com.navercorp.pinpoint.plugin.zookeeper;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The three clients, woven by the stand-in agent, against a local ZooKeeper server.
 */
@RunWith(AgentRunner.class)
public class ZookeeperPluginTest {

    /**
     * Shared by all tests; each test uses a different node (/a, /b or /c), so they do not collide.
     */
    private static TestingServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TestingServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    /** runs the calls in a trace of their own and returns its span events of the given class, in order */
    private static List<Frame> events(String className, Runnable calls) {
        // A fresh trace has to be open, or the woven calls would have no trace to add span events
        // to.
        Trace trace = Agent.getTraceContext().newTraceObject();
        calls.run();
        trace.close();
        List<Frame> events = new ArrayList<>();
        for (DefaultTrace t : Agent.finishedTraces()) {
            // Identity check: only the trace opened above counts, not traces left by earlier
            // tests.
            if (t == trace) {
                for (Frame event : t.getSpanEvents()) {
                    // Filtering by API class drops events recorded for other woven classes during
                    // the same calls.
                    if (event.getApi().getClassName().equals(className)) {
                        assertEquals(ZookeeperConstants.ZOOKEEPER, event.getServiceType());
                        // The end point is the host:port of the first server in the connect
                        // string.
                        assertEquals("127.0.0.1:" + server.getPort(), event.getEndPoint());
                        events.add(event);
                    }
                }
            }
        }
        return events;
    }

    private static List<String> names(List<Frame> events) {
        List<String> names = new ArrayList<>();
        for (Frame event : events) {
            // args[0] is the recorded first argument, here the node path, giving strings such as
            // create /a.
            names.add(event.getApi().getMethodName() + " " + event.getAttributes().get("args[0]"));
        }
        return names;
    }

    @Test
    public void apacheClientCallsAreSpanEvents() throws Exception {
        CountDownLatch connected = new CountDownLatch(1);
        // The latch falls on the watcher's first event, so the calls below do not start before the
        // client has heard from the server.
        ZooKeeper zk = new ZooKeeper(server.getConnectString(), 10000, event -> connected.countDown());
        assertTrue(connected.await(10, TimeUnit.SECONDS));
        List<Frame> events = events(ZooKeeper.class.getName(), () -> {
            try {
                zk.create("/a", "1".getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                assertEquals("1", new String(zk.getData("/a", false, null)));
                // -1 is ZooKeeper's any-version value, so setData and delete do not depend on the
                // node's current version.
                zk.setData("/a", "2".getBytes(), -1);
                zk.delete("/a", -1);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        zk.close();
        List<String> names = names(events);
        // containsAll allows extra events and any order; on failure the message shows every name
        // found.
        assertTrue(names.toString(), names.containsAll(List.of("create /a", "getData /a", "setData /a", "delete /a")));
    }

    @Test
    public void sgroschupfClientCallsAreSpanEvents() {
        // This three-argument form is the ZkClient(IZkConnection, int, ZkSerializer) constructor
        // whose interceptor stores the connection's servers as the end point.
        org.I0Itec.zkclient.ZkClient client = new org.I0Itec.zkclient.ZkClient(
                new org.I0Itec.zkclient.ZkConnection(server.getConnectString()), 10000,
                new org.I0Itec.zkclient.serialize.SerializableSerializer());
        List<Frame> events = events(org.I0Itec.zkclient.ZkClient.class.getName(), () -> {
            client.createPersistent("/b", "1");
            assertEquals("1", client.readData("/b"));
            client.writeData("/b", "2");
            client.delete("/b");
        });
        client.close();
        List<String> names = names(events);
        assertTrue(names.toString(), names.containsAll(List.of("createPersistent /b", "readData /b", "writeData /b", "delete /b")));
    }

    @Test
    public void githubClientCallsAreSpanEvents() {
        com.github.zkclient.ZkClient client = new com.github.zkclient.ZkClient(
                new com.github.zkclient.ZkConnection(server.getConnectString()), 10000,
                new com.github.zkclient.serialize.SerializableSerializer());
        List<Frame> events = events(com.github.zkclient.ZkClient.class.getName(), () -> {
            client.createPersistent("/c", "1");
            assertEquals("1", client.readData("/c"));
            client.writeData("/c", "2");
            client.delete("/c");
        });
        client.close();
        List<String> names = names(events);
        assertTrue(names.toString(), names.containsAll(List.of("createPersistent /c", "readData /c", "writeData /c", "delete /c")));
    }
}
