package com.alibaba.arms.apm.plugin.redis.lettuce;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

final class LettuceEvents {

    private LettuceEvents() {
    }

    /** runs the calls in a trace of their own and returns its LETTUCE span events, in order */
    static List<Frame> of(Callable calls) throws Exception {
        Trace trace = Agent.getTraceContext().newTraceObject();
        calls.call();
        trace.close();
        List<Frame> events = new ArrayList<>();
        for (Frame event : ((DefaultTrace) trace).getSpanEvents()) {
            if (LettuceConstants.LETTUCE.equals(event.getServiceType())) {
                events.add(event);
            }
        }
        return events;
    }

    static String call(Frame event) {
        return (String) event.getAttributes().get(AnnotationKey.ARGS0.getName());
    }

    /** the single-node connect to 127.0.0.1:6379, then set(key, "v") and get(key), each call text ending in the suffix */
    static void assertSingleNode(List<Frame> events, String key, String suffix) {
        assertEquals(3, events.size());
        assertEquals("connectStandalone", events.get(0).getApi().getMethodName());
        assertEquals("127.0.0.1:6379", events.get(0).getDestinationId());
        assertEquals("127.0.0.1", events.get(0).getEndPoint());
        assertEquals("127.0.0.1:6379", events.get(1).getEndPoint());
        assertTrue(call(events.get(1)), call(events.get(1)).endsWith(".set(\"" + key + "\",\"v\")" + suffix));
        assertTrue(call(events.get(2)), call(events.get(2)).endsWith(".get(\"" + key + "\")" + suffix));
    }

    /** the cluster connect to the node, then the COMMAND call the connect makes on the cluster connection */
    static void assertClusterConnect(List<Frame> events, int port) {
        assertEquals("connect", events.get(0).getApi().getMethodName());
        assertEquals("127.0.0.1:" + port, events.get(0).getEndPoint());
        assertEquals("127.0.0.1:" + port, events.get(0).getDestinationId());
        assertTrue(call(events.get(1)), call(events.get(1)).contains(".command()"));
    }

    interface Callable {
        void call() throws Exception;
    }
}
