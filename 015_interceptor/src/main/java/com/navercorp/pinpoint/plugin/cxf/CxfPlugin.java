/*
 * Registers three class transforms for Apache CXF at setup: the JAX-RS method matcher, the service
 * invoker and the URL-connection HTTP conduit. Both findTargetMethod overloads share one
 * interceptor scope, and the other two classes each get one interceptor on an exact signature
 * through addInterceptor. Each transform looks up its method by full parameter list and adds
 * nothing when that method is absent, so CXF versions that lack a signature still load.
 * setTransformTemplate must be called before setup.
 */
package com.navercorp.pinpoint.plugin.cxf;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPluginSetupContext;
import com.navercorp.pinpoint.plugin.cxf.interceptor.CxfAbstractInvokerIntercetor;
import com.navercorp.pinpoint.plugin.cxf.interceptor.CxfClientConnectionInterceptor;
import com.navercorp.pinpoint.plugin.cxf.interceptor.CxfPathAnnotationInterceptor;

import java.security.ProtectionDomain;

/**
 * Apache CXF: tags the current span event with the JAX-RS operation that JAXRSUtils.findTargetMethod
 * matched, and records the service method's arguments and return value around
 * AbstractInvoker.performInvocation. On the client side, the connection the HTTP conduit makes for a request
 * gets the trace headers.
 */
public class CxfPlugin implements ProfilerPlugin, TransformTemplateAware {

    /**
     * Scope name private to this plugin; only the two findTargetMethod interceptors use it.
     */
    private static final String FIND_TARGET_METHOD_SCOPE = "CXF_FIND_TARGET_METHOD";

    private TransformTemplate transformTemplate;

    @Override
    public void setup(ProfilerPluginSetupContext context) {
        transformTemplate.transform("org.apache.cxf.jaxrs.utils.JAXRSUtils", new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined,
                                        ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                // The six-argument form delegates to the eight-argument one where both exist; the
                // scope lets only the outer call record.
                InstrumentMethod findTargetMethod = target.getDeclaredMethod("findTargetMethod", "java.util.Map", "org.apache.cxf.message.Message",
                        "java.lang.String", "javax.ws.rs.core.MultivaluedMap", "java.lang.String", "java.util.List");
                // A null result means this CXF version does not declare that overload; the check
                // keeps the transform from failing.
                if (findTargetMethod != null) {
                    findTargetMethod.addScopedInterceptor(CxfPathAnnotationInterceptor.class.getName(), FIND_TARGET_METHOD_SCOPE);
                }
                InstrumentMethod findTargetMethod8 = target.getDeclaredMethod("findTargetMethod", "java.util.Map", "org.apache.cxf.message.Message",
                        "java.lang.String", "javax.ws.rs.core.MultivaluedMap", "java.lang.String", "java.util.List", "boolean", "boolean");
                if (findTargetMethod8 != null) {
                    findTargetMethod8.addScopedInterceptor(CxfPathAnnotationInterceptor.class.getName(), FIND_TARGET_METHOD_SCOPE);
                }
                return target.toBytecode();
            }
        });

        // Exact four-parameter signature (exchange, service object, method, argument array); other
        // overloads are left alone.
        addInterceptor("org.apache.cxf.service.invoker.AbstractInvoker", "performInvocation", new String[]{"org.apache.cxf.message.Exchange",
                "java.lang.Object", "java.lang.reflect.Method", "java.lang.Object[]"}, CxfAbstractInvokerIntercetor.class.getName());
        // Only URLConnectionHTTPConduit's createConnection is woven, so requests through other
        // conduits get no client event or headers.
        addInterceptor("org.apache.cxf.transport.http.URLConnectionHTTPConduit", "createConnection", new String[]{"org.apache.cxf.message.Message",
                "org.apache.cxf.transport.http.Address", "org.apache.cxf.transports.http.configuration.HTTPClientPolicy"},
                CxfClientConnectionInterceptor.class.getName());
    }

    /**
     * Registers a transform that adds one interceptor to one method of one class, chosen by exact
     * parameter types; the parameters are final because the anonymous callback captures them and
     * runs later, when the class loads.
     */
    private void addInterceptor(String className, final String methodName, final String[] parameterTypes, final String interceptorClassName) {
        transformTemplate.transform(className, new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined,
                                        ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                // Null when no method matches the name and types; the class is then returned
                // without an interceptor.
                InstrumentMethod method = target.getDeclaredMethod(methodName, parameterTypes);
                if (method != null) {
                    method.addInterceptor(interceptorClassName);
                }
                return target.toBytecode();
            }
        });
    }

    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        // Stores the template that setup uses; a later call does not affect transforms already
        // registered.
        this.transformTemplate = transformTemplate;
    }
}
