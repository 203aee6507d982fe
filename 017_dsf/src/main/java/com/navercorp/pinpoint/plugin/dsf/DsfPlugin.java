/*
 * Reads DsfConfiguration from the agent config and, only when DSF is enabled, registers two
 * transforms. One adds DsfClientInterceptor to the client proxy's invoke(Object, Method,
 * Object[]). The other adds DsfServerInterceptor to the server MethodInvoker's invoke(DSFContext).
 * Both go through addInterceptor, which builds a TransformCallback holding the method name,
 * parameter types and interceptor class name until the class loads. setTransformTemplate must run
 * before setup.
 */
package com.navercorp.pinpoint.plugin.dsf;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPluginSetupContext;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;

import java.security.ProtectionDomain;

/**
 * Instruments the DSF client proxy's invoke (client span event, trace sent in the attachments) and the server's
 * method invoker (server span continuing the caller's trace), unless profiler.dsf.enable is false.
 */
public class DsfPlugin implements ProfilerPlugin, TransformTemplateAware {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    private TransformTemplate transformTemplate;

    @Override
    public void setup(ProfilerPluginSetupContext context) {
        // When DSF is disabled, setup returns before any transform is registered, so neither class
        // is touched. The logged configuration shows why.
        DsfConfiguration config = new DsfConfiguration(context.getConfig());
        if (!config.isDsfEnabled()) {
            logger.info("DSF plug-in disabled: {}", config);
            return;
        }
        addInterceptor("com.daojia.spat.dsf.client.ServiceProxy", "invoke",
                new String[]{"java.lang.Object", "java.lang.reflect.Method", "java.lang.Object[]"},
                "com.navercorp.pinpoint.plugin.dsf.interceptor.DsfClientInterceptor");
        addInterceptor("com.daojia.spat.dsf.server.core.MethodInvoker", "invoke",
                new String[]{"com.daojia.spat.dsf.server.contract.context.DSFContext"},
                "com.navercorp.pinpoint.plugin.dsf.interceptor.DsfServerInterceptor");
    }

    /**
     * The parameters are captured by the anonymous callback and read only later, when the named
     * class loads. That capture is why they are final.
     */
    private void addInterceptor(String className, final String methodName, final String[] parameterTypes,
                                final String interceptorClassName) {
        transformTemplate.transform(className, new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className,
                                        Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                // Returning null instead of bytecode gives up on this class. The error log is the
                // only record of it.
                if (target == null) {
                    logger.error("can not find {}", className);
                    return null;
                }
                // The lookup uses exact parameter type names. A different signature leaves the
                // class unwoven, with a warning.
                InstrumentMethod method = target.getDeclaredMethod(methodName, parameterTypes);
                if (method == null) {
                    logger.warn("{} has no {}", className, methodName);
                    return null;
                }
                method.addInterceptor(interceptorClassName);
                return target.toBytecode();
            }
        });
    }

    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        this.transformTemplate = transformTemplate;
    }
}
