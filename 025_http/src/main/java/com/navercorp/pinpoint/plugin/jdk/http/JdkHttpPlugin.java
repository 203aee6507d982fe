/*
 * Registers three class transforms when the plug-in is set up. HttpURLConnection gets a span event
 * field, getters for its connected, responseCode and userHeaders fields, a scoped constructor
 * interceptor and the method interceptor. The two response stream classes get the same span event
 * field and one read interceptor each. The field lets the span event opened on the connection
 * travel to the stream that carries the response body, so the stream interceptors can end it.
 * setTransformTemplate has to run before setup, which uses the template.
 */
package com.navercorp.pinpoint.plugin.jdk.http;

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
import com.navercorp.pinpoint.plugin.jdk.http.interceptor.HttpUrlConnectionISInterceptor;
import com.navercorp.pinpoint.plugin.jdk.http.interceptor.HttpUrlConnectionInterceptor;
import com.navercorp.pinpoint.plugin.jdk.http.interceptor.HttpUrlConnetionConstructorInterceptor;
import com.navercorp.pinpoint.plugin.jdk.http.interceptor.MeteredISInterceptor;

import java.security.ProtectionDomain;

/**
 * Traces the JDK's HttpURLConnection. The classes woven here are java.base classes, so the accessor
 * interfaces they are given must be visible to the bootstrap class loader and readable from
 * java.base (see the README for the JVM options).
 */
public class JdkHttpPlugin implements ProfilerPlugin, TransformTemplateAware {

    /**
     * Injected through TransformTemplateAware; setup dereferences it.
     */
    private TransformTemplate transformTemplate;

    @Override
    public void setup(ProfilerPluginSetupContext context) {
        transformTemplate.transform("sun.net.www.protocol.http.HttpURLConnection", new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined,
                                        ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                // The field and the getters make the woven connection implement each accessor
                // interface, so the interceptors can cast it to them.
                target.addField(JdkHttpSpanEventAccessor.class.getName());
                target.addGetter(ConnectedGetter.class.getName(), "connected");
                target.addGetter(ResponseCodeGetter.class.getName(), "responseCode");
                target.addGetter(UserHeaderGetter.class.getName(), "userHeaders");

                // the other constructors all end in this one
                InstrumentMethod constructor = target.getConstructor("java.net.URL", "java.net.Proxy", "sun.net.www.protocol.http.Handler");
                // getConstructor gives null when the class has no constructor with exactly these
                // parameter types; the transform then goes on without a constructor interceptor.
                if (constructor != null) {
                    // ALWAYS runs the interceptor even when another interceptor of the same scope
                    // is already active on the thread.
                    constructor.addScopedInterceptor(HttpUrlConnetionConstructorInterceptor.class.getName(), JdkHttpConstants.SCOPE, ExecutionPolicy.ALWAYS);
                }
                // connect, getInputStream, getErrorStream and disconnect, in the scope its annotations name
                target.addInterceptor(HttpUrlConnectionInterceptor.class.getName());
                // The returned bytes replace classfileBuffer as the class definition.
                return target.toBytecode();
            }
        });
        // Both stream classes use the same callback type, which differs only in the interceptor
        // class name it adds.
        transformTemplate.transform("sun.net.www.protocol.http.HttpURLConnection$HttpInputStream", new InputStreamTransform(HttpUrlConnectionISInterceptor.class.getName()));
        transformTemplate.transform("sun.net.www.MeteredStream", new InputStreamTransform(MeteredISInterceptor.class.getName()));
    }

    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        this.transformTemplate = transformTemplate;
    }

    /**
     * Response streams carry the connection's span event, so that the read interceptors can close it.
     */
    private static class InputStreamTransform implements TransformCallback {
        /**
         * Fully qualified class name, as addInterceptor expects.
         */
        private final String interceptorClassName;

        InputStreamTransform(String interceptorClassName) {
            this.interceptorClassName = interceptorClassName;
        }

        @Override
        public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined,
                                    ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
            InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
            target.addField(JdkHttpSpanEventAccessor.class.getName());
            // read(), read(byte[], int, int) and close(), in the scope its annotations name
            target.addInterceptor(interceptorClassName);
            return target.toBytecode();
        }
    }
}
