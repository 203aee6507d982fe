/*
 * Starts a two-node server cluster on loopback and connects the VoltDB client to both nodes. The
 * test checks that the database info attached to the client lists both hosts. Inside one trace it
 * makes a synchronous procedure call and a callback procedure call, then checks every span event
 * for service type, endpoint and a "method sql bindvalue" text.
 */
package com.navercorp.pinpoint.plugin.voltdb;

import com.navercorp.pinpoint.bootstrap.context.DatabaseInfo;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.plugin.jdbc.DatabaseInfoAccessor;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.voltdb.client.Client;
import org.voltdb.client.ClientFactory;
import org.voltdb.client.ClientResponse;
import org.voltdb.client.SyncCallback;
import stub.voltdb.VoltDbStubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The real VoltDB client, woven by the stand-in agent, against a two-node cluster of the VoltDB stand-in on
 * 127.0.0.1. The plug-in cuts bind values to 10 characters.
 */
@RunWith(AgentRunner.class)
public class VoltdbPluginTest {

    private static VoltDbStubServer cluster;

    @BeforeClass
    public static void startCluster() throws Exception {
        // Each node's port is read back later with getPort(index).
        cluster = new VoltDbStubServer(0, 0);
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        cluster.close();
    }

    @Test
    public void procedureCallsAreQueryEventsOnTheConnectedHosts() throws Exception {
        Client client = ClientFactory.createClient();
        client.createConnection("127.0.0.1", cluster.getPort(0));
        client.createConnection("127.0.0.1", cluster.getPort(1));
        String hosts = "127.0.0.1:" + cluster.getPort(0) + ",127.0.0.1:" + cluster.getPort(1);
        // The cast succeeds only on the woven client class; the host list joins the two
        // connections in the order they were made.
        DatabaseInfo info = ((DatabaseInfoAccessor) client)._$PINPOINT$_getDatabaseInfo();
        assertEquals(hosts, info.getMultipleHost());

        Trace trace = Agent.getTraceContext().newTraceObject();
        assertEquals(ClientResponse.SUCCESS, client.callProcedure("KV.insert", "k", "value-over-ten").getStatus());
        SyncCallback callback = new SyncCallback();
        assertTrue(client.callProcedure(callback, "KV.select", "k"));
        // Waiting before trace.close() keeps the callback call's event inside this trace.
        callback.waitForResponse();
        trace.close();
        client.close();
        // The stored value is the full string; the 10-character cut applies only to the recorded
        // bind value.
        assertEquals("value-over-ten", callback.getResponse().getResults()[0].fetchRow(0).getString(1));

        List<String> calls = new ArrayList<>();
        for (Frame event : ((DefaultTrace) trace).getSpanEvents()) {
            assertEquals(VoltdbConstants.VOLTDB_EXECUTE_QUERY, event.getServiceType());
            assertEquals(hosts, event.getEndPoint());
            calls.add(event.getApi().getMethodName() + " " + event.get("sql") + " " + event.getAttributes().get("sql.bindvalue"));
        }
        // Two events, one per call, in call order: "value-over-ten" is recorded as "value-over",
        // and the bind values are joined by ", ".
        assertEquals(Arrays.asList("callProcedure KV.insert k, value-over", "callProcedure KV.select k"), calls);
    }
}
