/*
 * Registers a transform for each Jetty class it weaves at setup. A transform runs only if a class
 * of that name is loaded, so one plug-in serves both Jetty lines. The transform helper wraps a
 * Weaving in a TransformCallback that fetches the class, applies the weaving and returns the new
 * bytecode. intercept skips any method the loaded class lacks, so a method missing in one version
 * leaves that step out instead of failing. The exclude filter is built once and passed to both
 * handle interceptors as their constructor argument.
 */
package com.navercorp.pinpoint.plugin.jetty;

import com.navercorp.pinpoint.bootstrap.config.ExcludePathFilter;
import com.navercorp.pinpoint.bootstrap.config.Filter;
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
 * Jetty 9 (HttpChannel) and Jetty 7/8 (AbstractHttpConnection): server metadata at start, a server span for each
 * inbound request with its response status, the transaction type header on the response (on 7/8 also the EP header
 * kept on the generator), path mappings.
 * Requests whose URI matches profiler.jetty.excludeurl (comma-separated Ant patterns) are not traced.
 */
public class JettyPlugin implements ProfilerPlugin, TransformTemplateAware {

    /**
     * Package prefix that is joined to the short interceptor names given to intercept and weave.
     */
    private static final String INTERCEPTOR = "com.navercorp.pinpoint.plugin.jetty.interceptor.";
    /**
     * Field accessor added to every class whose interceptors keep the response status: the
     * channel, the connection and the generator.
     */
    private static final String STATUS_ACCESSOR = "com.navercorp.pinpoint.plugin.jetty.ResponseStatusAccessor";

    private TransformTemplate transformTemplate;

    @Override
    public void setup(ProfilerPluginSetupContext context) {
        // The setting is read once here; the resulting filter object is shared by the HttpChannel
        // and AbstractHttpConnection transforms.
        final Filter<String> excludeFilter = new ExcludePathFilter(context.getConfig().readString("profiler.jetty.excludeurl", ""));
        transform("org.eclipse.jetty.server.Server", new Weaving() {
            @Override
            public void weave(InstrumentClass target) throws InstrumentException {
                // Jetty 9 serves through HttpChannel, Jetty 7/8 through AbstractHttpConnection
                boolean jetty9 = target.getDeclaredMethod("handle", "org.eclipse.jetty.server.HttpChannel") != null;
                // doStart is intercepted either way; only the interceptor class depends on the
                // Jetty line detected above.
                intercept(target.getDeclaredMethod("doStart"), jetty9 ? "JettyStartInterceptor" : "Jetty78StartInterceptor");
                intercept(target.getDeclaredMethod("setConnectors", "org.eclipse.jetty.server.Connector[]"), "SetConnectorsInterceptor");
            }
        });
        transform("org.eclipse.jetty.server.HttpChannel", new Weaving() {
            @Override
            public void weave(InstrumentClass target) throws InstrumentException {
                target.addField(STATUS_ACCESSOR);
                // excludeFilter becomes the interceptor's constructor argument, matching the
                // Filter parameter of AbstractHandleInterceptor.
                intercept(target.getDeclaredMethod("handle"), "Jetty9HandleInterceptor", excludeFilter);
                // The same finish interceptor is added at each point where a response is
                // committed; on Jetty 9 that point is the commit of the response metadata.
                intercept(target.getDeclaredMethod("commit", "org.eclipse.jetty.http.MetaData$Response"), "JettyResponseFinishInterceptor");
            }
        });
        transform("org.eclipse.jetty.server.AbstractHttpConnection", new Weaving() {
            @Override
            public void weave(InstrumentClass target) throws InstrumentException {
                target.addField(STATUS_ACCESSOR);
                intercept(target.getDeclaredMethod("handleRequest"), "Jetty78HandleInterceptor", excludeFilter);
                // the response is committed by a flush (commitResponse) or at the end of the request (completeResponse)
                intercept(target.getDeclaredMethod("commitResponse", "boolean"), "JettyResponseFinishInterceptor");
                intercept(target.getDeclaredMethod("completeResponse"), "JettyResponseFinishInterceptor");
            }
        });
        transform("org.eclipse.jetty.http.AbstractGenerator", new Weaving() {
            @Override
            public void weave(InstrumentClass target) throws InstrumentException {
                target.addField(STATUS_ACCESSOR);
                // The generator also keeps the EP header, which the header aspect on HttpGenerator
                // later writes into the response.
                target.addField("com.navercorp.pinpoint.plugin.jetty.EPHeaderAccessor");
                intercept(target.getDeclaredMethod("setResponse", "int", "java.lang.String"), "Jetty78GeneratorStatusInterceptor");
            }
        });
        transform("org.eclipse.jetty.http.HttpGenerator", new Weaving() {
            @Override
            public void weave(InstrumentClass target) throws InstrumentException {
                // Jetty 7/8 only: the aspect puts the EP header into the header fields a response is completed with
                if (target.getDeclaredMethod("completeHeader", "org.eclipse.jetty.http.HttpFields", "boolean") != null) {
                    // weave applies an aspect class instead of adding an interceptor; the
                    // completeHeader check keeps it to Jetty 7/8.
                    target.weave(INTERCEPTOR + "Jetty78GeneratorHeaderInterceptor");
                }
            }
        });
        transform("org.eclipse.jetty.http.pathmap.PathMappings", new Weaving() {
            @Override
            public void weave(InstrumentClass target) throws InstrumentException {
                // Every path mapping put into the registry passes through this interceptor.
                intercept(target.getDeclaredMethod("put", "org.eclipse.jetty.http.pathmap.PathSpec", "java.lang.Object"),
                        "MappingRegistryInterceptor");
            }
        });
    }

    /** what is done to a class of the given name when it loads */
    private interface Weaving {
        /**
         * Declares InstrumentException so that weaving failures propagate out of doInTransform.
         */
        void weave(InstrumentClass target) throws InstrumentException;
    }

    /**
     * Saves each anonymous transform from repeating the fetch-weave-return steps.
     */
    private void transform(String className, final Weaving weaving) {
        transformTemplate.transform(className, new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined,
                                        ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                weaving.weave(target);
                return target.toBytecode();
            }
        });
    }

    /** adds the interceptor of this plug-in to the method, when the class has it */
    private static void intercept(InstrumentMethod method, String interceptor, Object... constructorArgs) throws InstrumentException {
        if (method != null) {
            // constructorArgs are forwarded unchanged; only the handle interceptors are given any.
            method.addInterceptor(INTERCEPTOR + interceptor, constructorArgs);
        }
    }

    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        this.transformTemplate = transformTemplate;
    }
}
