/*
 * Registers bytecode transforms for HSF 2.1 and 2.2 classes so that calls are traced on both
 * sides. On the consumer side, each version's invoke gets its own interceptor. On the provider
 * side, HSFServer.handleRequest is tried with both versions' parameter types, and only the
 * signature that exists is woven. The runnable wrapper gains an async-context field, filled by its
 * constructor interceptor and used by its run interceptor. Each transform goes through
 * transform(), which loads the class and applies one Weaving lambda. Each method goes through
 * add(), which skips signatures the loaded class lacks, so one plugin covers both versions.
 */
package com.navercorp.pinpoint.plugin.hsf;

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
import com.navercorp.pinpoint.plugin.hsf.pvtracing.HSFTracepointBeanFilter;

import java.security.ProtectionDomain;

/**
 * Instruments HSF 2.1 and 2.2: the consumer's invoke (span event, trace written into the request props), the
 * provider's request handling (span continuing the caller's trace), the runnable wrapper (the trace carried into the
 * work it runs later) and the executor manager (its pools registered for pool metrics).
 */
public class HsfPlugin implements ProfilerPlugin, TransformTemplateAware {

    /**
     * Package prefix for interceptor class names; the version sub-packages v21 and v22 are
     * appended to it.
     */
    private static final String INTERCEPTOR = "com.navercorp.pinpoint.plugin.hsf.interceptor.";

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    /**
     * Set by setTransformTemplate, which must happen before setup, because transform() uses it.
     */
    private TransformTemplate transformTemplate;

    @Override
    public void setup(ProfilerPluginSetupContext context) {
        // Built once and passed as a constructor argument to both provider interceptors.
        final HSFTracepointBeanFilter filter = new HSFTracepointBeanFilter(context.getConfig().getGrayConfigOpt());

        // The 2.1 consumer path: RemotingClient.invoke(HSFRequest, int, RemotingURL).
        transform("com.taobao.hsf.remoting.client.RemotingClient", target -> {
            add(target, "invoke", new String[]{"com.taobao.hsf.domain.HSFRequest", "int", "com.taobao.hsf.remoting.RemotingURL"},
                    INTERCEPTOR + "v21.HsfConsumerInterceptor");
        });
        // The 2.2 consumer path: InvocationClient.invoke(Invocation, int, boolean).
        transform("com.taobao.hsf.invocation.InvocationClient", target -> {
            add(target, "invoke", new String[]{"com.taobao.hsf.invocation.Invocation", "int", "boolean"},
                    INTERCEPTOR + "v22.HsfConsumerInterceptor");
        });
        // The 2.1 signature of handleRequest; on a 2.2 server it is missing, and add() only logs a
        // warning.
        transform("com.taobao.hsf.server.HSFServer", target -> {
            add(target, "handleRequest", new String[]{"com.taobao.hsf.domain.HSFRequest", "com.taobao.hsf.remoting.server.output.ServerOutput"},
                    INTERCEPTOR + "v21.HsfProviderInterceptor", filter);
            // The 2.2 signature of handleRequest, woven alongside the 2.1 one on the same class.
            add(target, "handleRequest", new String[]{"com.taobao.hsf.invocation.Invocation", "com.taobao.hsf.io.Output"},
                    INTERCEPTOR + "v22.HsfProviderInterceptor", filter);
        });
        transform("com.taobao.hsf.threadpool.FlyzooRunnableWrapper", target -> {
            // The accessor field is added first, so that both interceptors below can keep and read
            // the async context on the wrapper instance.
            target.addField("com.navercorp.pinpoint.bootstrap.async.AsyncContextAccessor");
            // The constructor interceptor is added only if a constructor taking a Runnable exists;
            // without one, run() still gets its interceptor but finds no context.
            InstrumentMethod constructor = target.getConstructor("java.lang.Runnable");
            if (constructor != null) {
                constructor.addInterceptor(INTERCEPTOR + "FlyzooRunnableWrapperInterceptor");
            }
            // run() takes no parameters, hence the empty type array.
            add(target, "run", new String[0], INTERCEPTOR + "FlyzooRunnableRunInterceptor");
        });
        transform("com.taobao.hsf.executor.HSFExecutorManager", target -> {
            // Exposes the "executorManager" field through the getter interface, so interceptors
            // can reach the wrapped manager.
            target.addGetter(INTERCEPTOR + "getter.ExecutorManagerGetter", "executorManager");
            InstrumentMethod constructor = target.getConstructor("com.taobao.hsf.threadpool.ExecutorManager");
            if (constructor != null) {
                // The scope name is shared with HsfConstants and keeps this constructor
                // interceptor in its own scope.
                constructor.addScopedInterceptor(INTERCEPTOR + "HSFExecutorManagerInterceptor", HsfConstants.EXECUTOR_MANAGER_SCOPE);
            }
        });
    }

    /**
     * Finds the declared method by exact parameter types and attaches the interceptor with the
     * given constructor args; a missing method is logged and skipped, not treated as an error.
     */
    private void add(InstrumentClass target, String name, String[] parameterTypes, String interceptor, Object... args)
            throws InstrumentException {
        InstrumentMethod method = target.getDeclaredMethod(name, parameterTypes);
        if (method == null) {
            logger.warn("{} has no {}", target.getName(), name);
            return;
        }
        method.addInterceptor(interceptor, args);
    }

    /**
     * Registers a callback for one class name that loads the class, applies the weaving, and
     * returns the new bytecode; InstrumentException from the weaving propagates to the transform
     * framework.
     */
    private void transform(String className, final Weaving weaving) {
        transformTemplate.transform(className, new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className,
                                        Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                // Returning null from a class file transformer leaves the class unchanged.
                if (target == null) {
                    logger.error("can not find {}", className);
                    return null;
                }
                weaving.weave(target);
                // Emits the bytecode with every change the weaving made.
                return target.toBytecode();
            }
        });
    }

    /** the changes made to one class */
    private interface Weaving {
        /**
         * Declared separately from a JDK functional interface so that the lambdas in setup may
         * throw InstrumentException.
         */
        void weave(InstrumentClass target) throws InstrumentException;
    }

    /**
     * Called by the framework with the template that transform() later uses.
     */
    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        this.transformTemplate = transformTemplate;
    }
}
