/*
 * Registers a class-load transform for logback's classic Logger that adds CallAppendersInterceptor
 * to callAppenders(ILoggingEvent). setTransformTemplate must be called before setup, because setup
 * uses the template immediately. The callback runs when the Logger class is loaded and returns the
 * rewritten class.
 */
package com.navercorp.pinpoint.plugin.logback;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPluginSetupContext;
import com.navercorp.pinpoint.plugin.logback.interceptor.CallAppendersInterceptor;

import java.security.ProtectionDomain;

/**
 * Hooks logback's Logger.callAppenders(ILoggingEvent), which every logged event passes through.
 */
public class LogbackPlugin implements ProfilerPlugin, TransformTemplateAware {

    private TransformTemplate transformTemplate;

    @Override
    public void setup(ProfilerPluginSetupContext context) {
        transformTemplate.transform("ch.qos.logback.classic.Logger", new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined,
                                        ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                // Looked up by name and exact parameter type. If the loaded logback version lacks
                // the method, null skips the interceptor and the class bytes are returned without
                // it.
                InstrumentMethod callAppenders = target.getDeclaredMethod("callAppenders", "ch.qos.logback.classic.spi.ILoggingEvent");
                if (callAppenders != null) {
                    callAppenders.addInterceptor(CallAppendersInterceptor.class.getName());
                }
                // These bytes become the class definition, with the interceptor in place when the
                // method was found.
                return target.toBytecode();
            }
        });
    }

    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        this.transformTemplate = transformTemplate;
    }
}
