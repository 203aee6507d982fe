package com.navercorp.pinpoint.plugin.interceptor;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPluginSetupContext;

/**
 * Test plug-in: puts the part's two interceptors on LocalStore.get(String, int), the replay one when replay is on.
 */
public class StoreGetPlugin implements ProfilerPlugin, TransformTemplateAware {

    private TransformTemplate transformTemplate;

    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        this.transformTemplate = transformTemplate;
    }

    @Override
    public void setup(ProfilerPluginSetupContext context) {
        final boolean replay = context.getConfig().isProfilerReplayEnable();
        transformTemplate.transform("com.navercorp.pinpoint.plugin.interceptor.LocalStore", (instrumentor, loader, className, redefined, domain, bytes) -> {
            InstrumentClass target = instrumentor.getInstrumentClass(loader, className, bytes);
            InstrumentMethod get = target.getDeclaredMethod("get", String.class.getName(), int.class.getName());
            get.addInterceptor(YitCommonGetInterceptor.class.getName());
            if (replay) {
                get.addReplayInterceptor(YitCommonGetReplayInterceptor.class.getName(), false);
            }
            return target.toBytecode();
        });
    }
}
