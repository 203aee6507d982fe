/*
 * Registers bytecode transforms for the memcached client and its three future classes; they run
 * when those classes load. Each client method named in API gets a scoped tracing interceptor, plus
 * a replay interceptor when replay is on, and in replay mode the constructors are intercepted too.
 * The futures gain a field that holds the pending record, and an interceptor on get completes that
 * record with the value that was read. setTransformTemplate must run before setup, because setup
 * uses the template.
 */
package com.navercorp.pinpoint.plugin.arcus;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.MethodFilters;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPluginSetupContext;
import com.navercorp.pinpoint.bootstrap.repeater.RecordMethodMetaField;
import com.navercorp.pinpoint.plugin.arcus.interceptor.ApiInterceptor;
import com.navercorp.pinpoint.plugin.arcus.interceptor.ApiReplayInterceptor;
import com.navercorp.pinpoint.plugin.arcus.interceptor.FutureGetInterceptor;
import com.navercorp.pinpoint.plugin.arcus.interceptor.MemcachedClientReplayConstructor;

import java.security.ProtectionDomain;

/**
 * The memcached client of the ARCUS line (net.spy.memcached, its old future API): key-value calls are traced and
 * recorded, their futures give the record its value when read. With profiler.replay.enable the calls are answered
 * from recorded data (futures come done) and the client's constructor does nothing.
 */
public class ArcusPlugin implements ProfilerPlugin, TransformTemplateAware {

    /**
     * Matched by name only, so every overload of each listed method is woven, synchronous and
     * async alike.
     */
    private static final String[] API = {"get", "gets", "getBulk", "asyncGet", "asyncGets", "asyncGetBulk", "set", "add",
            "replace", "append", "prepend", "cas", "asyncCAS", "delete", "incr", "decr", "asyncIncr", "asyncDecr"};
    /**
     * Futures returned by the async calls; each gets a record field and a get interceptor.
     */
    private static final String[] FUTURES = {"net.spy.memcached.internal.GetFuture",
            "net.spy.memcached.internal.OperationFuture", "net.spy.memcached.internal.BulkGetFuture"};

    private TransformTemplate transformTemplate;

    @Override
    public void setup(ProfilerPluginSetupContext context) {
        // Captured once here; every transform below uses this value, even if the setting changes
        // later.
        final boolean replayEnable = context.getConfig().isProfilerReplayEnable();
        transformTemplate.transform("net.spy.memcached.MemcachedClient", new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className,
                                        Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                for (InstrumentMethod method : target.getDeclaredMethods(MethodFilters.name(API))) {
                    // All matched methods share one scope name, so nested calls among them, across
                    // overloads too, produce only one event.
                    method.addScopedInterceptor(ApiInterceptor.class.getName(), ArcusConstants.MEMCACHED_SCOPE);
                    if (replayEnable) {
                        method.addReplayInterceptor(ApiReplayInterceptor.class.getName(), false);
                    }
                }
                if (replayEnable) {
                    // In replay mode every declared constructor is intercepted, whatever its
                    // parameters.
                    for (InstrumentMethod constructor : target.getDeclaredConstructors()) {
                        constructor.addReplayInterceptor(MemcachedClientReplayConstructor.class.getName(), false);
                    }
                }
                return target.toBytecode();
            }
        });
        for (String future : FUTURES) {
            transformTemplate.transform(future, new TransformCallback() {
                @Override
                public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className,
                                            Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                    InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                    // Adds the field that carries ApiInterceptor's record along with the future
                    // until get is called.
                    target.addField(RecordMethodMetaField.class.getName());
                    // Covers every declared overload named get.
                    for (InstrumentMethod get : target.getDeclaredMethods(MethodFilters.name("get"))) {
                        get.addInterceptor(FutureGetInterceptor.class.getName());
                    }
                    return target.toBytecode();
                }
            });
        }
    }

    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        // Must be called before setup; otherwise setup dereferences a null template.
        this.transformTemplate = transformTemplate;
    }
}
