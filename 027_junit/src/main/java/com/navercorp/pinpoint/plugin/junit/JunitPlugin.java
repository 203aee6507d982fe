/*
 * Registers bytecode transforms for two JUnit runner classes when the junit flag is enabled. setup
 * depends on setTransformTemplate having run first, because both helper methods use the stored
 * template. When enabled, setup queues one callback for FrameworkMethod and one for JUnitCore.
 * Each callback loads the class being defined, attaches an interceptor to one method if that exact
 * method is declared, and returns the rewritten bytecode.
 */
package com.navercorp.pinpoint.plugin.junit;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPluginSetupContext;
import com.navercorp.pinpoint.plugin.junit.interceptor.FrameworkMethodInterceptor;
import com.navercorp.pinpoint.plugin.junit.interceptor.JUnitCoreInterceptor;

import java.security.ProtectionDomain;

/**
 * Junit plugin.
 */
public class JunitPlugin implements ProfilerPlugin, TransformTemplateAware {
    /**
     * Injected through TransformTemplateAware; it stays null until setTransformTemplate is called.
     */
    private TransformTemplate transformTemplate;
    private ProfilerConfig profilerConfig;

    @Override
    public void setTransformTemplate(final TransformTemplate transformTemplate) {
        this.transformTemplate = transformTemplate;
    }

    @Override
    public void setup(final ProfilerPluginSetupContext context) {
        this.profilerConfig = context.getConfig();

        final JunitConfiguration junitConfiguration = new JunitConfiguration(profilerConfig);
        // When the flag is false, no transform is queued, so both JUnit classes load unchanged.
        if (junitConfiguration.isJunitEnabled()) {
            addFrameworkMethodInterceptor();
            addJUnitCore();
        }
    }

    private void addFrameworkMethodInterceptor() {
        this.transformTemplate.transform("org.junit.runners.model.FrameworkMethod", new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);

                // The signature is matched by type-name strings, with the array parameter given as
                // java.lang.Object[]; a JUnit build lacking invokeExplosively(Object, Object[])
                // returns null here and is left uninstrumented rather than failing.
                InstrumentMethod invokeExplosively = target.getDeclaredMethod("invokeExplosively", Object.class.getName(), "java.lang.Object[]");
                if (invokeExplosively != null) {
                    invokeExplosively.addInterceptor(FrameworkMethodInterceptor.class.getName());
                }

                // Bytecode is returned even when no interceptor was attached, so the class still
                // loads normally.
                return target.toBytecode();
            }
        });
    }

    private void addJUnitCore() {
        this.transformTemplate.transform("org.junit.runner.JUnitCore", new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);

                // Only the run overload taking a single Runner is matched; other run overloads are
                // not intercepted.
                InstrumentMethod run = target.getDeclaredMethod("run", "org.junit.runner.Runner");
                if (run != null) {
                    run.addInterceptor(JUnitCoreInterceptor.class.getName());
                }

                return target.toBytecode();
            }
        });

    }
}
