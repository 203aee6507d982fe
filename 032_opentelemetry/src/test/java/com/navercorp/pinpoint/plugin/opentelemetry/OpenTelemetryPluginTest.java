/*
 * Checks that spans built with the OpenTelemetry SDK while the agent runs become a single agent
 * trace. A SERVER root span and a child span are started and ended under baggage. The test then
 * expects one finished trace whose id equals the root's OpenTelemetry trace id, which carries the
 * baggage item and names the root span as its RPC. It also expects two span events in start order,
 * with the span names as API descriptors. The child's long attribute is expected among its tags as
 * a string.
 */
package com.navercorp.pinpoint.plugin.opentelemetry;

import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;

import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import io.opentelemetry.sdk.trace.SdkTracerProvider;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class OpenTelemetryPluginTest {

    @BeforeClass
    public static void startAgent() {
        Agent.start();
    }

    @Test
    public void sdkSpansBecomeOneAgentTraceWithBaggage() {
        // Clears earlier traces so the size check of 1 counts only this test's trace.
        Agent.clearFinishedTraces();
        Tracer tracer = SdkTracerProvider.builder().build().get("shop");

        Span root = tracer.spanBuilder("checkout").setSpanKind(SpanKind.SERVER).startSpan();
        // The baggage is current only inside this block, while the child is started and ended.
        try (Scope ignored = Context.current().with(Baggage.builder().put("tenant", "acme").build()).makeCurrent()) {
            // The parent is set explicitly from root because root itself is never made current.
            Span child = tracer.spanBuilder("load-cart").setParent(Context.current().with(root)).startSpan();
            child.setAttribute("cart.size", 3L);
            child.end();
        }
        root.end();

        List<DefaultTrace> traces = Agent.finishedTraces();
        assertEquals(1, traces.size());
        DefaultTrace trace = traces.get(0);
        assertEquals(root.getSpanContext().getTraceId(), trace.getTraceId().getEagleEyeTraceId());
        assertEquals("acme", trace.getTraceId().baggageItems().get("tenant"));
        assertEquals("checkout", trace.getSpan().getRpcName());

        List<Frame> events = trace.getSpanEvents();
        assertEquals(2, events.size());
        assertEquals("checkout", events.get(0).getApi().getApiDescriptor());
        assertEquals("load-cart", events.get(1).getApi().getApiDescriptor());
        assertEquals(OpenTelemetryConstants.OPENTELEMETRY_SERVIE, events.get(1).getServiceType());
        assertEquals(OpenTelemetryConstants.OPENTELEMETRY_SERVIE, Agent.findServiceType((short) 2310));
        @SuppressWarnings("unchecked")
        Map<String, Object> tags = (Map<String, Object>) events.get(1).get("tags");
        assertNotNull(tags);
        // The attribute was set as the long 3 but is expected back as the string "3".
        assertEquals("3", tags.get("cart.size"));
    }
}
