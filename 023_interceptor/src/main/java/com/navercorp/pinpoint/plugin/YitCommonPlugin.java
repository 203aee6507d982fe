/*
 * Puts the YIT common interceptors on the methods listed in the profiler.yit.common.get.methods
 * setting. setup reads that setting once and registers one transform per entry; the transform
 * later adds the interceptors to every declared method with that name. setTransformTemplate must
 * run before setup, since setup uses the template.
 */
package com.navercorp.pinpoint.plugin;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.MethodFilters;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPluginSetupContext;
import com.navercorp.pinpoint.plugin.interceptor.YitCommonGetInterceptor;
import com.navercorp.pinpoint.plugin.interceptor.YitCommonGetReplayInterceptor;

/**
 * Puts the YIT common get interceptors on the methods named in {@code profiler.yit.common.get.methods}
 * (comma list of {@code <class name>.<method name>}); the replay one too when replay is on.
 */
public class YitCommonPlugin implements ProfilerPlugin, TransformTemplateAware {

    /**
     * Given through setTransformTemplate and used in setup.
     */
    private TransformTemplate transformTemplate;

    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        this.transformTemplate = transformTemplate;
    }

    @Override
    public void setup(ProfilerPluginSetupContext context) {
        ProfilerConfig config = context.getConfig();
        // Read once and captured by each transform callback.
        final boolean replay = config.isProfilerReplayEnable();
        // With no setting the default "" splits into one empty entry, which has no dot and is
        // skipped.
        for (String name : config.readString("profiler.yit.common.get.methods", "").split(",")) {
            // The last dot splits the class from the method, so " a.b.LocalStore.get " gives class
            // "a.b.LocalStore" and method "get"; a dot at index 0, or no dot at all, skips the
            // entry.
            int dot = name.trim().lastIndexOf('.');
            if (dot <= 0) {
                continue;
            }
            final String method = name.trim().substring(dot + 1);
            transformTemplate.transform(name.trim().substring(0, dot), (instrumentor, loader, className, redefined, domain, bytes) -> {
                InstrumentClass target = instrumentor.getInstrumentClass(loader, className, bytes);
                // Each overload with that name gets the interceptors, not just one signature.
                for (InstrumentMethod get : target.getDeclaredMethods(MethodFilters.name(method))) {
                    get.addInterceptor(YitCommonGetInterceptor.class.getName());
                    if (replay) {
                        get.addReplayInterceptor(YitCommonGetReplayInterceptor.class.getName(), false);
                    }
                }
                // The class bytes are returned changed even if no method matched the name.
                return target.toBytecode();
            });
        }
    }
}
