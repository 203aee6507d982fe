/*
 * Weaves DruidDataSource when it loads. The class gains a field for its monitor through
 * DruidMonitorAccessor. Its init() gets DataSourceInitInterceptor, which fills that field and
 * registers the monitor. setTransformTemplate must have run before setup, because setup uses the
 * template without a null check.
 */
package com.navercorp.pinpoint.plugin.druid;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPluginSetupContext;
import com.navercorp.pinpoint.plugin.druid.interceptor.DataSourceInitInterceptor;

import java.security.ProtectionDomain;

/**
 * Registers a DruidThreadPoolMonitor for each DruidDataSource once it is initialised.
 */
public class DruidPlugin implements ProfilerPlugin, TransformTemplateAware {

    private TransformTemplate transformTemplate;

    @Override
    public void setup(ProfilerPluginSetupContext context) {
        // The callback runs later, when DruidDataSource itself is loaded, not while setup runs.
        transformTemplate.transform("com.alibaba.druid.pool.DruidDataSource", new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className,
                                        Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                // The field is added before init() is looked up, so the class still gains it even
                // if init() is not found.
                target.addField(DruidMonitorAccessor.class.getName());
                InstrumentMethod init = target.getDeclaredMethod("init");
                // The lookup passes no parameter types. If no such method is found, the class is
                // still rewritten, with only the new field.
                if (init != null) {
                    init.addInterceptor(DataSourceInitInterceptor.class.getName());
                }
                return target.toBytecode();
            }
        });
    }

    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        this.transformTemplate = transformTemplate;
    }
}
