/*
 * Starts a DSF server on port 0 with one Greeter service, reads the bound port with getPort(), and
 * calls the server through a client proxy in the same JVM. It then inspects the recorded traces:
 * the client span event, the server span, and how the server trace links to the caller's.
 */
package com.navercorp.pinpoint.plugin.dsf;

import com.daojia.spat.dsf.client.ServiceProxy;
import com.daojia.spat.dsf.server.DsfServer;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A DSF client and server in one process over loopback, woven by the stand-in agent.
 */
@RunWith(AgentRunner.class)
public class DsfPluginTest {

    /**
     * The String and int parameters make the recorded arguments show how a non-String argument is
     * written.
     */
    public interface Greeter {
        String greet(String name, int times);
    }

    public static class GreeterImpl implements Greeter {
        @Override
        public String greet(String name, int times) {
            return name.repeat(times);
        }
    }

    @Test
    public void clientCallContinuesInServerSpan() throws Exception {
        try (DsfServer server = new DsfServer("demo", 0).register("Greeter", new GreeterImpl()).start()) {
            Greeter greeter = ServiceProxy.create(Greeter.class, "Greeter", "127.0.0.1", server.getPort());
            // A trace is opened before the call, so the client interceptor records its span event
            // into this trace.
            Trace trace = Agent.getTraceContext().newTraceObject();
            assertEquals("abab", greeter.greet("ab", 2));
            trace.close();

            Frame client = null;
            for (Frame event : ((DefaultTrace) trace).getSpanEvents()) {
                if (event.getServiceType() == DsfConstants.DSF_CLIENT_SERVICE_TYPE) {
                    client = event;
                }
            }
            assertNotNull(client);
            // The expected "ab&" is "ab" followed by an empty slot for the int argument 2.
            assertEquals("ab&", client.getAttributes().get(AnnotationKey.DSF_ARGS_ANNOTATION_KEY.getName()));

            // The server runs in its own trace, found among the finished traces by its span's
            // service type. The last match wins.
            DefaultTrace serverTrace = null;
            for (DefaultTrace t : Agent.finishedTraces()) {
                if (t.getSpan().getServiceType() == DsfConstants.DSF_SERVER_SERVICE_TYPE) {
                    serverTrace = t;
                }
            }
            assertNotNull(serverTrace);
            Frame span = serverTrace.getSpan();
            assertEquals("demo.Greeter.greet(String,int)", span.getRpcName());
            assertEquals("127.0.0.1:" + server.getPort(), span.getEndPoint());
            assertEquals("ab&", span.getAttributes().get(AnnotationKey.DSF_ARGS_ANNOTATION_KEY.getName()));
            // A matching transaction id, and a span id equal to the client event's nextSpanId,
            // show the server continued the caller's trace.
            assertEquals(trace.getTraceId().getTransactionId(), serverTrace.getTraceId().getTransactionId());
            assertEquals(client.get("nextSpanId"), serverTrace.getTraceId().getSpanId());
        }
    }

    @Test
    public void clientClosesTheTraceItOpens() throws Exception {
        try (DsfServer server = new DsfServer("demo", 0).register("Greeter", new GreeterImpl()).start()) {
            Greeter greeter = ServiceProxy.create(Greeter.class, "Greeter", "127.0.0.1", server.getPort());
            // Finished traces are cleared so the search below sees only this call's trace.
            Agent.clearFinishedTraces();
            assertEquals("cd", greeter.greet("cd", 1));
            // With no trace open, the client must close the trace it opens itself. Nothing stays
            // bound to the thread, and a finished trace holding exactly one DSF client event is
            // reported.
            assertNull(Agent.getTraceContext().currentRawTraceObject());
            boolean reported = false;
            for (DefaultTrace t : Agent.finishedTraces()) {
                reported |= t.getSpanEvents().size() == 1
                        && t.getSpanEvents().get(0).getServiceType() == DsfConstants.DSF_CLIENT_SERVICE_TYPE;
            }
            assertTrue(reported);
        }
    }
}
