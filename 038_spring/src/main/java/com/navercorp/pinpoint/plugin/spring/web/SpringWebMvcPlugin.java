/*
 * Registers byte-code transforms that add interceptors to Spring MVC classes: mapping
 * registration, handler lookup and dispatch in DispatcherServlet, the two handler adapters' handle
 * methods, and output-message creation for converted responses. Every transform goes through add,
 * which finds one declared method by name and exact parameter type names and attaches one
 * interceptor given by its class name. setup reads the transform template set through
 * setTransformTemplate, so that setter must run first.
 */
package com.navercorp.pinpoint.plugin.spring.web;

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
 * Spring MVC (javax servlet line): registers the request mappings, names traced requests by their handler pattern,
 * puts the transaction type into responses and starts the warm-up on the first outside request.
 */
public class SpringWebMvcPlugin implements ProfilerPlugin, TransformTemplateAware {

    /**
     * Parameter types are matched by these exact javax names, so methods typed with other request
     * and response classes are not found and stay unwoven.
     */
    private static final String REQUEST = "javax.servlet.http.HttpServletRequest";
    private static final String RESPONSE = "javax.servlet.http.HttpServletResponse";
    /**
     * Package prefixes joined to the simple interceptor names below to form full class names.
     */
    private static final String WEB = "com.navercorp.pinpoint.plugin.spring.web.interceptor.";
    private static final String BEANS = "com.navercorp.pinpoint.plugin.spring.beans.interceptor.";

    private TransformTemplate transformTemplate;

    @Override
    public void setup(ProfilerPluginSetupContext context) {
        // handler methods (T mapping, handler, method) and URL handlers (String path, handler)
        add("org.springframework.web.servlet.handler.AbstractHandlerMethodMapping$MappingRegistry", "register",
                new String[]{"java.lang.Object", "java.lang.Object", "java.lang.reflect.Method"}, WEB + "RegisterInterceptor");
        add("org.springframework.web.servlet.handler.AbstractUrlHandlerMapping", "registerHandler",
                new String[]{"java.lang.String", "java.lang.Object"}, WEB + "RegisterInterceptor");
        add("org.springframework.web.servlet.DispatcherServlet", "getHandler",
                new String[]{REQUEST}, WEB + "DispatchServletInterceptor");
        add("org.springframework.web.servlet.DispatcherServlet", "doDispatch",
                new String[]{REQUEST, RESPONSE}, WEB + "SpringDoDispatchInterceptor");
        // Each of the two adapters' handle methods gets its own interceptor, both from the beans
        // package.
        add("org.springframework.web.servlet.mvc.method.AbstractHandlerMethodAdapter", "handle",
                new String[]{REQUEST, RESPONSE, "java.lang.Object"}, BEANS + "BusinessTypeExtractorInterceptor");
        add("org.springframework.web.servlet.mvc.SimpleControllerHandlerAdapter", "handle",
                new String[]{REQUEST, RESPONSE, "java.lang.Object"}, BEANS + "BusinessTypeExtractorInterceptorNoMappings");
        add("org.springframework.web.servlet.mvc.method.annotation.AbstractMessageConverterMethodProcessor", "createOutputMessage",
                new String[]{"org.springframework.web.context.request.NativeWebRequest"}, BEANS + "HttpResponseEntityInterceptor");
    }

    private void add(String className, final String methodName, final String[] parameterTypes, final String interceptor) {
        // The callback is registered for the named class and is handed that class's loader and
        // bytes.
        transformTemplate.transform(className, new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined,
                                        ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                // Looks up only a method declared on this class with exactly these parameter
                // types; an inherited or differently typed method yields null.
                InstrumentMethod method = target.getDeclaredMethod(methodName, parameterTypes);
                // When the method is absent the class is still rebuilt and returned, only with no
                // interceptor added.
                if (method != null) {
                    method.addInterceptor(interceptor);
                }
                return target.toBytecode();
            }
        });
    }

    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        // add reads this field directly, so it has to be set before setup registers any transform.
        this.transformTemplate = transformTemplate;
    }
}
