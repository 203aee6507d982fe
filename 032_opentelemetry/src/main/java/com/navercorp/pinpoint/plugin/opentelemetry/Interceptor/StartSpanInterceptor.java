/*
 * Mirrors the creation of an OpenTelemetry SDK span into the agent's trace model, running after
 * the span constructor returns. Constructor arguments are read by position: args[0] is the new
 * span's SpanContext, args[1] its name, args[3] its SpanKind and args[9] its initial attributes.
 * When no trace is current, createTrace builds one from the span's own ids and baggage and records
 * it as a root span. Every span then enters the shared scope, opens a span event block and pushes
 * its recorder, which EndSpanInterceptor later pops and leaves.
 */
package com.navercorp.pinpoint.plugin.opentelemetry.Interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.bootstrap.context.scope.TraceScope;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.plugin.opentelemetry.OpenTelemetryConstants;
import com.navercorp.pinpoint.plugin.opentelemetry.OpenTelemetryEntryMethod;
import com.navercorp.pinpoint.plugin.opentelemetry.SpanNameMethodDescriptor;

import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.baggage.BaggageEntry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.internal.OtelEncodingUtils;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.trace.ReadWriteSpan;

import java.lang.reflect.Field;
import java.util.Map;

public class StartSpanInterceptor implements AroundInterceptor {
    private TraceContext traceContext;
    private MethodDescriptor descriptor;
    private final MethodDescriptor OPENTELEMETRY_ENTRY_METHOD = new OpenTelemetryEntryMethod();
    private PLogger logger = PLoggerFactory.getLogger(StartSpanInterceptor.class);

    public StartSpanInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        this.traceContext = traceContext;
        this.descriptor = descriptor;
        traceContext.cacheApi(OPENTELEMETRY_ENTRY_METHOD);
    }

    @Override
    public void before(Object target, Object[] args) {
        
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        boolean isArmsSpan = false;
        // Any other kind, including a null argument that fails instanceof, leaves isArmsSpan false
        // and joins the current trace.
        if (args[3] instanceof SpanKind && ((SpanKind) args[3]).equals(SpanKind.SERVER)) {
            // a SERVER span drops the current trace and starts from its own context
            isArmsSpan = true;
        }
        Trace trace = this.traceContext.currentTraceObject();
        if (isArmsSpan && trace != null) {
            this.traceContext.removeTraceObject();
            // Re-read after removal, so the root check below sees whatever is current now rather
            // than the dropped trace.
            trace = this.traceContext.currentTraceObject();
        }

        String name = (String)args[1];
        // root span
        if (trace == null) {
            trace = createTrace(target, args);
            // createTrace returns null when reading the span's ids fails; the span is then left
            // untraced instead of being recorded against a half-built trace.
            if (trace == null) {
                return;
            }
            SpanRecorder spanRecorder = trace.getSpanRecorder();
            recordRootSpan(spanRecorder, name);
            // Only the root adds the scope, so every span of this trace, root included, enters
            // that same scope below.
            trace.addScope(OpenTelemetryConstants.OPENTELEMETRY_SCOPE);
        }
        TraceScope otScope = trace.getScope(OpenTelemetryConstants.OPENTELEMETRY_SCOPE);
        if (otScope != null) {
            otScope.tryEnter();
        }
        SpanContext ctx = (SpanContext) args[0];
        // Runs for every span, not only roots, so a joined trace also receives this span's
        // OpenTelemetry trace id.
        trace.updateEagleEyeTraceId(ctx.getTraceId());

        SpanEventRecorder recorder = trace.traceBlockBegin(getClass(),target);
        trace.getTraceId().putOtStack(recorder);
        // A new descriptor per span name is cached and then recorded, so the span event shows the
        // span name as its API.
        MethodDescriptor descriptor = new SpanNameMethodDescriptor(name);
        traceContext.cacheApi(descriptor);
        recorder.recordApi(descriptor);

        recorder.recordServiceType(OpenTelemetryConstants.OPENTELEMETRY_SERVIE);

        // Skipped when null; otherwise each attribute becomes a tag named by its key, with the
        // value's toString text.
        if (args[9] != null) {
            Attributes attrs = (Attributes) args[9];
            Map<AttributeKey<?>, Object> map = attrs.asMap();
            for (Map.Entry<AttributeKey<?>, Object> one : map.entrySet()) {
                recorder.addTag(one.getKey().getKey(), one.getValue().toString());
            }
        }
    }

    /**
     * Marks the root as a stand-alone entry with the fixed entry API and the span name as its RPC
     * name.
     */
    private void recordRootSpan(SpanRecorder spanRecorder, String name) {
        spanRecorder.recordApi(OPENTELEMETRY_ENTRY_METHOD);
        spanRecorder.recordServiceType(ServiceType.STAND_ALONE);
        spanRecorder.recordRpcName(name);
    }


    /**
     * Builds a continued trace from the new span's own identifiers. Both span ids are parsed from
     * 16 hex digits to a long; for example, 00000000000000ff gives 255. A trace flags hex of 01
     * parses to flag 1 with sampling true. Any exception, including a missing parentSpanContext
     * field, is logged and yields null.
     */
    private Trace createTrace(Object target, Object[] args) {
        ReadWriteSpan span = (ReadWriteSpan)target;
        SpanContext context = span.getSpanContext();
        long pSpanId = 0L, spanId = 0L;
        short flag = 0;
        boolean sampling = false;

        try {
            Field field = null;
            SpanContext pSpanCtx = null;
            // The parent span context is read reflectively from the SDK span's private field,
            // because its id becomes the trace's parent span id.
            field = target.getClass().getDeclaredField("parentSpanContext");
            field.setAccessible(true);
            if(field != null){
                pSpanCtx = (SpanContext)field.get(target);
                pSpanId = OtelEncodingUtils.longFromBase16String(pSpanCtx.getSpanId(), 0);
            }

            spanId = OtelEncodingUtils.longFromBase16String(context.getSpanId(), 0);
            flag = Short.parseShort(context.getTraceFlags().asHex(), 16);
            sampling = context.getTraceFlags().isSampled();

            TraceId traceIdObject = this.traceContext.createTraceId(context.getTraceId(), "", "", "",pSpanId,spanId, flag, sampling);

            // Trace state entries become the trace id's baggage first; entries from the current
            // Context's Baggage are then added on top one by one.
            Map<String, String> baggages = context.getTraceState().asMap();

            traceIdObject.withBaggage(baggages);

            Trace trace = this.traceContext.continueTraceObject(traceIdObject);
            trace.setRealSampled(sampling);

            Baggage baggage = Baggage.fromContext(Context.current());
            Map<String, BaggageEntry> contextBaggages = baggage.asMap();
            for (Map.Entry<String, BaggageEntry> one : contextBaggages.entrySet()) {
                trace.getTraceId().putBaggageItem(one.getKey(), one.getValue().getValue());
            }
            return trace;
        } catch (Throwable e) {
            logger.warn("start span ", e);
            return null;
        }
    }
}
