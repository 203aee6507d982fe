/*
 * Makes each outgoing Apache HttpClient 4 request one traced span event. For each of three client
 * classes, it registers a transform that finds doExecute(HttpHost, HttpRequest, HttpContext). It
 * then attaches HttpClientExecuteMethodInterceptor in the HTTP_CLIENT4_SCOPE scope. The
 * interceptor keeps per-call state on that scope's current invocation, so the scope name must
 * match the one it reads. A class without that doExecute is re-emitted unchanged.
 */
package com.navercorp.pinpoint.plugin.httpclient4;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPluginSetupContext;
import com.navercorp.pinpoint.plugin.httpclient4.interceptor.HttpClientExecuteMethodInterceptor;

import java.security.ProtectionDomain;

/**
 * Apache HttpClient 4: every execute(...) of a client ends in doExecute(HttpHost, HttpRequest, HttpContext),
 * which is traced as one outgoing request.
 */
public class HttpClient4Plugin implements ProfilerPlugin, TransformTemplateAware {

    /**
     * Every class listed here gets the same transform and interceptor.
     */
    private static final String[] CLIENTS = {
            "org.apache.http.impl.client.InternalHttpClient",
            "org.apache.http.impl.client.MinimalHttpClient",
            "org.apache.http.impl.client.AbstractHttpClient"
    };

    /**
     * Set through setTransformTemplate before setup runs; setup uses it to register all three
     * transforms.
     */
    private TransformTemplate transformTemplate;

    @Override
    public void setup(ProfilerPluginSetupContext context) {
        // A separate callback is registered for each class name, and it runs when that class
        // loads.
        for (String client : CLIENTS) {
            transformTemplate.transform(client, new TransformCallback() {
                @Override
                public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined,
                                            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                    InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                    // The method is matched by exact parameter types; other overloads are not
                    // woven.
                    InstrumentMethod doExecute = target.getDeclaredMethod("doExecute", "org.apache.http.HttpHost", "org.apache.http.HttpRequest",
                            "org.apache.http.protocol.HttpContext");
                    if (doExecute != null) {
                        // Scoped by name, so the interceptor receives that scope and can attach
                        // the call's host and port to its current invocation.
                        doExecute.addScopedInterceptor(HttpClientExecuteMethodInterceptor.class.getName(), HttpClient4Constants.HTTP_CLIENT4_SCOPE);
                    }
                    // Bytecode is returned whether or not doExecute was found.
                    return target.toBytecode();
                }
            });
        }
    }

    /**
     * Stores the template that setup() uses to register its transforms.
     */
    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        this.transformTemplate = transformTemplate;
    }
}
