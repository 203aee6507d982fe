/*
 * Registers transform callbacks for OkHttp 2.x, 3.x and 4.x. The execute() method of each call
 * class gets a scoped interceptor. Request$Builder gets a getter for its url field, and its
 * build() gets an interceptor in the same scope with ExecutionPolicy.INTERNAL, so that interceptor
 * runs only while an intercepted execute() is active. setTransformTemplate has to be called before
 * setup, because every transform goes through that template.
 */
package com.navercorp.pinpoint.plugin.okhttp;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.ExecutionPolicy;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPluginSetupContext;
import com.navercorp.pinpoint.plugin.okhttp.v2.UrlGetter;

import java.security.ProtectionDomain;

/**
 * OkHttp 2.x (com.squareup.okhttp) and 3.x+ (okhttp3): Call.execute() is the span event; the Request.Builder.build()
 * calls the client makes inside it (the request it really sends) get the trace headers, and tell host and port.
 */
public class OkHttpPlugin implements ProfilerPlugin, TransformTemplateAware {

    /**
     * Injected through setTransformTemplate and used by setup and addCall.
     */
    private TransformTemplate transformTemplate;

    @Override
    public void setup(ProfilerPluginSetupContext context) {
        // 3.x names it okhttp3.RealCall, 4.x okhttp3.internal.connection.RealCall
        addCall("okhttp3.RealCall", com.navercorp.pinpoint.plugin.okhttp.v3.interceptor.CallExecuteMethodInterceptor.class.getName());
        // The 4.x class name; whichever class is loaded is instrumented in the same way.
        addCall("okhttp3.internal.connection.RealCall", com.navercorp.pinpoint.plugin.okhttp.v3.interceptor.CallExecuteMethodInterceptor.class.getName());
        // 2.x uses its own interceptor, because its classes live in the com.squareup.okhttp
        // package.
        addCall("com.squareup.okhttp.Call", com.navercorp.pinpoint.plugin.okhttp.v2.interceptor.CallExecuteMethodInterceptor.class.getName());

        // The 3.x and 4.x builder always holds an HttpUrl in its url field.
        transformTemplate.transform("okhttp3.Request$Builder", new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined,
                                        ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                target.addGetter(com.navercorp.pinpoint.plugin.okhttp.v3.HttpUrlGetter.class.getName(), "url");
                // Null arguments: the 3.x interceptor is built without constructor arguments.
                addBuild(target, com.navercorp.pinpoint.plugin.okhttp.v3.interceptor.RequestBuilderBuildMethodInterceptor.class.getName(), null);
                return target.toBytecode();
            }
        });
        transformTemplate.transform("com.squareup.okhttp.Request$Builder", new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined,
                                        ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                // HttpUrl came with 2.4; before it the builder kept a java.net.URL
                boolean httpUrl = instrumentor.exist(classLoader, "com.squareup.okhttp.HttpUrl");
                // Picks the getter that matches the field's type: HttpUrl from 2.4 on,
                // java.net.URL before that.
                target.addGetter(httpUrl ? com.navercorp.pinpoint.plugin.okhttp.v2.HttpUrlGetter.class.getName() : UrlGetter.class.getName(), "url");
                // The same flag is passed to the interceptor, so it reads the url through the
                // getter type that was added.
                addBuild(target, com.navercorp.pinpoint.plugin.okhttp.v2.interceptor.RequestBuilderBuildMethodInterceptor.class.getName(), new Object[]{httpUrl});
                return target.toBytecode();
            }
        });
    }

    /**
     * A class without a declared no-argument execute() is left without interceptors but still
     * returned as bytecode.
     */
    private void addCall(String className, final String interceptorClassName) {
        transformTemplate.transform(className, new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined,
                                        ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                InstrumentMethod execute = target.getDeclaredMethod("execute");
                if (execute != null) {
                    // Uses the scope's default execution policy, so it marks the call that the
                    // builder interceptors nest in.
                    execute.addScopedInterceptor(interceptorClassName, OkHttpConstants.CALL_SCOPE);
                }
                return target.toBytecode();
            }
        });
    }

    /**
     * A builder without a declared build() is skipped; the getter added by the caller stays in
     * place.
     */
    private static void addBuild(InstrumentClass target, String interceptorClassName, Object[] args) throws InstrumentException {
        InstrumentMethod build = target.getDeclaredMethod("build");
        if (build != null) {
            // With INTERNAL, build() calls made outside an intercepted execute() are not traced;
            // calls made inside it are.
            build.addScopedInterceptor(interceptorClassName, args, OkHttpConstants.CALL_SCOPE, ExecutionPolicy.INTERNAL);
        }
    }

    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        // Must be set before setup runs, since setup dereferences this field.
        this.transformTemplate = transformTemplate;
    }
}
