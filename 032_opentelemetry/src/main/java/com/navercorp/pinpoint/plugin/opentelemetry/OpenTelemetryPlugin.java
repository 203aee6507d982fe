/*
 * Registers bytecode transforms that hook the OpenTelemetry SDK span class and the Context class.
 * The agent must call setTransformTemplate before setup, because setup hands both callbacks to the
 * stored template by class name. SpanTransformer attaches the start, end and attribute
 * interceptors to the span's constructor, to endInternal and to setAttribute. ContextTransformer
 * attaches the baggage-copying interceptor to makeCurrent.
 */
package com.navercorp.pinpoint.plugin.opentelemetry;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPluginSetupContext;
import com.navercorp.pinpoint.plugin.opentelemetry.Interceptor.ContextMakeCurrentInterceptor;
import com.navercorp.pinpoint.plugin.opentelemetry.Interceptor.EndSpanInterceptor;
import com.navercorp.pinpoint.plugin.opentelemetry.Interceptor.SpanAttributeInterceptor;
import com.navercorp.pinpoint.plugin.opentelemetry.Interceptor.StartSpanInterceptor;

import java.security.ProtectionDomain;

public class OpenTelemetryPlugin implements ProfilerPlugin, TransformTemplateAware {

    private TransformTemplate template;

    @Override
    public void setup(ProfilerPluginSetupContext context) {
        // If the application never loads this SDK span class, no span hooks are installed.
        template.transform("io.opentelemetry.sdk.trace.RecordEventsReadableSpan", new SpanTransformer());
        template.transform("io.opentelemetry.context.Context", new ContextTransformer());
    }
    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        this.template = transformTemplate;
    }

    class SpanTransformer implements TransformCallback {

        @Override
        public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
            InstrumentClass clazz = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
            // This parameter order fixes the argument positions StartSpanInterceptor reads: index
            // 0 is the span context, 1 the name, 3 the kind and 9 the attributes map.
            InstrumentMethod startSpan = clazz.getConstructor(new String[]{"io.opentelemetry.api.trace.SpanContext", "java.lang.String", "io.opentelemetry.sdk.common.InstrumentationLibraryInfo", "io.opentelemetry.api.trace.SpanKind", "io.opentelemetry.api.trace.SpanContext", "io.opentelemetry.sdk.trace.SpanLimits", "io.opentelemetry.sdk.trace.SpanProcessor", "io.opentelemetry.sdk.common.Clock", "io.opentelemetry.sdk.resources.Resource", "io.opentelemetry.sdk.trace.AttributesMap", "java.util.List", "int", "long"});
            if (startSpan != null) {
                startSpan.addInterceptor(StartSpanInterceptor.class.getName());
            }

            // Same signature except the clock parameter at index 7. Whichever constructor the
            // loaded class declares gets the interceptor, and a null lookup is skipped.
            InstrumentMethod startSpanV14 = clazz.getConstructor(new String[]{"io.opentelemetry.api.trace.SpanContext", "java.lang.String", "io.opentelemetry.sdk.common.InstrumentationLibraryInfo", "io.opentelemetry.api.trace.SpanKind", "io.opentelemetry.api.trace.SpanContext", "io.opentelemetry.sdk.trace.SpanLimits", "io.opentelemetry.sdk.trace.SpanProcessor", "io.opentelemetry.sdk.trace.AnchoredClock", "io.opentelemetry.sdk.resources.Resource", "io.opentelemetry.sdk.trace.AttributesMap", "java.util.List", "int", "long"});
            if (startSpanV14 != null) {
                startSpanV14.addInterceptor(StartSpanInterceptor.class.getName());
            }

            // When a span ends, EndSpanInterceptor runs after endInternal(long) returns and closes
            // what the start hook opened.
            InstrumentMethod endInternal = clazz.getDeclaredMethod("endInternal",new String[]{"long"});
            if (endInternal != null) {
                endInternal.addInterceptor(EndSpanInterceptor.class.getName());
            }

            InstrumentMethod setAttr = clazz.getDeclaredMethod("setAttribute", new String[]{"io.opentelemetry.api.common.AttributeKey", "java.lang.Object"});
            if (setAttr != null) {
                setAttr.addInterceptor(SpanAttributeInterceptor.class.getName());
            }
            // Methods that were not found are skipped, so the class is still rewritten with
            // whatever hooks did match.
            return clazz.toBytecode();
        }
    }




    class ContextTransformer implements TransformCallback {
        @Override
        public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
            InstrumentClass clazz = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);

            // Only the no-argument makeCurrent is hooked; the interceptor reads the Context from
            // the call target.
            InstrumentMethod makeCurrent = clazz.getDeclaredMethod("makeCurrent", new String[]{});
            if (makeCurrent != null) {
                makeCurrent.addInterceptor(ContextMakeCurrentInterceptor.class.getName());
            }
            return clazz.toBytecode();
        }
    }

}
