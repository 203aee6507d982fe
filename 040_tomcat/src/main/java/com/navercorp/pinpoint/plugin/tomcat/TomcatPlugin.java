/*
 * Each call to add registers a class transform that finds one method by its exact name and
 * parameter types and attaches an interceptor to it by class name. A separate transform on
 * org.apache.coyote.Response hooks commit, or sendHeaders when commit is absent. When a class has
 * no matching method, its bytecode is returned without an interceptor. setup uses
 * transformTemplate, so setTransformTemplate must run first or setup throws NullPointerException.
 */
package com.navercorp.pinpoint.plugin.tomcat;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPluginSetupContext;

import java.security.ProtectionDomain;

/**
 * Tomcat (javax line): registers each started context's servlet mappings, wraps the listeners of non-blocking reads,
 * writes and async requests, and puts the response status and transaction type on the response when it commits.
 */
public class TomcatPlugin implements ProfilerPlugin, TransformTemplateAware {

    /**
     * Interceptors are referenced only by class-name strings built from this prefix, so renaming
     * or moving an interceptor class means changing these strings.
     */
    private static final String INTERCEPTOR = "com.navercorp.pinpoint.plugin.tomcat.interceptor.";
    /**
     * Shared by the three listener setters, so one interceptor class handles read, write and async
     * listeners alike.
     */
    private static final String ADD_LISTENER = INTERCEPTOR + "TomcatAddListenerMethodInterceptor";

    private TransformTemplate transformTemplate;

    @Override
    public void setup(ProfilerPluginSetupContext context) {
        add("org.apache.catalina.mapper.MapperListener", INTERCEPTOR + "MappingRegistryInterceptor",
                "registerContext", "org.apache.catalina.Context");
        // The parameter type names must match the declared signature exactly; a Request class
        // whose setReadListener takes another type is not matched and is left as it is.
        add("org.apache.coyote.Request", ADD_LISTENER, "setReadListener", "javax.servlet.ReadListener");
        add("org.apache.coyote.Response", ADD_LISTENER, "setWriteListener", "javax.servlet.WriteListener");
        add("org.apache.catalina.core.AsyncListenerWrapper", ADD_LISTENER, "setListener", "javax.servlet.AsyncListener");
        // This transform is registered on its own because it picks its method through a fallback
        // rather than through one fixed signature.
        transformTemplate.transform("org.apache.coyote.Response", new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined,
                                        ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                // commit() where the version has it (sendHeaders() then calls it), else sendHeaders()
                InstrumentMethod commit = target.getDeclaredMethod("commit");
                // The no-argument lookup matches commit() only when it has no parameters.
                if (commit == null) {
                    commit = target.getDeclaredMethod("sendHeaders");
                }
                // When neither method exists, the class passes through with nothing added.
                if (commit != null) {
                    commit.addInterceptor(INTERCEPTOR + "TomcatResponseFinishInterceptor");
                }
                return target.toBytecode();
            }
        });
    }

    /**
     * The parameters are final because the anonymous callback captures them; parameterTypes tells
     * overloads apart, and with no types given the lookup matches a method with no parameters.
     */
    private void add(String className, final String interceptor, final String methodName, final String... parameterTypes) {
        transformTemplate.transform(className, new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined,
                                        ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                // Yields null when no declared method matches, which the check below relies on.
                InstrumentMethod method = target.getDeclaredMethod(methodName, parameterTypes);
                if (method != null) {
                    method.addInterceptor(interceptor);
                }
                return target.toBytecode();
            }
        });
    }

    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        // Must be called before setup, which reads this field on every add.
        this.transformTemplate = transformTemplate;
    }
}
