/*
 * Wires SchedulerX tracing into the agent: setup builds a SchedulerXConfig and, if the plugin is
 * enabled, registers transform callbacks with the TransformTemplate. That template arrives through
 * setTransformTemplate, so setTransformTemplate has to be called before setup. The ThreadContainer
 * callback attaches a span-opening interceptor to start and a status interceptor to
 * reportTaskStatus. The ThreadContainerPool callback hooks the constructor so that a thread pool
 * monitor gets registered, and one callback per configured processor class hooks its preProcess,
 * process, postProcess and kill methods. Each callback attaches interceptors only to methods found
 * with the expected signature and returns the rewritten bytecode.
 */
package com.navercorp.pinpoint.plugin.schedulerx;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPluginSetupContext;
import com.navercorp.pinpoint.bootstrap.plugin.util.InstrumentUtils;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.security.ProtectionDomain;

/**
 * Registers bytecode transforms for the SchedulerX worker's thread container and its pool, and for the
 * job processor classes named in profiler.schedulerx.processors, unless the plugin is disabled by
 * configuration.
 */
public class SchedulerXPlugin implements ProfilerPlugin, TransformTemplateAware {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    /**
     * Set by setTransformTemplate; every transform registration in this class dereferences it.
     */
    private TransformTemplate transformTemplate;


    @Override
    public void setup(ProfilerPluginSetupContext context) {
        SchedulerXConfig config = new SchedulerXConfig(context.getConfig());
        if (!config.isSchedulerXEnabled()) {
            logger.info("SchedulerX plugin is not executed because plugin enable value is false.");
            return;
        }
        addTransformers();
        // Each processor name gets its own transform registration; an empty list means only the
        // container and the pool are instrumented.
        for (String processor : config.getProcessors()) {
            addProcessorTransformer(processor);
        }
    }

    // Threadpool start(execute) && result
    private void addTransformers() {
        transformTemplate.transform(SchedulerXConstants.THREAD_CONTAINER, new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                // A lookup with no parameter types matches a no-argument start; a null result
                // leaves that method uninstrumented instead of failing the transform.
                InstrumentMethod startMethod = target.getDeclaredMethod(SchedulerXConstants.METHOD_START);
                if (startMethod != null) {
                    startMethod.addInterceptor(SchedulerXConstants.START_INTERCEPTOR);
                }
                // The lookup needs the exact parameter types, ProcessResult then String; any other
                // signature yields null and no status interceptor.
                InstrumentMethod reportTaskStatusMethod = target.getDeclaredMethod(SchedulerXConstants.METHOD_REPORT_TASK_STATUS, SchedulerXConstants.PROCESS_RESULT, "java.lang.String");
                if (reportTaskStatusMethod != null) {
                    reportTaskStatusMethod.addInterceptor(SchedulerXConstants.RESULT_INTERCEPTOR);
                }
                // Bytecode is returned even when no method matched, so the class is still defined.
                return target.toBytecode();
            }
        });


        // monitor: ThreadPool active count
        transformTemplate.transform(SchedulerXConstants.THREAD_CONTAINER_POOL, new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                // The interceptor bound here reads the pool's executor map after the constructor
                // has run, so it must be attached to the constructor rather than to a later call.
                InstrumentMethod defaultConstructor = InstrumentUtils.findConstructor(target);
                if (defaultConstructor != null) {
                    defaultConstructor.addInterceptor(SchedulerXConstants.CONSTRUCTOR_INTERCEPTOR);
                }

                return target.toBytecode();
            }
        });
    }

    // Job phases: span events for each phase method the configured processor class declares.
    private void addProcessorTransformer(String processorClassName) {
        transformTemplate.transform(processorClassName, new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                // Every phase method is looked up with a single JobContext parameter; a processor
                // lacking some of them just gets fewer span events.
                addPhaseInterceptor(target, SchedulerXConstants.METHOD_PRE_PROCESS, SchedulerXConstants.PRE_PROCESS_INTERCEPTOR);
                addPhaseInterceptor(target, SchedulerXConstants.METHOD_PROCESS, SchedulerXConstants.PROCESS_INTERCEPTOR);
                addPhaseInterceptor(target, SchedulerXConstants.METHOD_POST_PROCESS, SchedulerXConstants.POST_PROCESS_INTERCEPTOR);
                addPhaseInterceptor(target, SchedulerXConstants.METHOD_KILL, SchedulerXConstants.KILL_INTERCEPTOR);
                return target.toBytecode();
            }
        });
    }

    /**
     * Shared by all four phases: attaches interceptorClassName only when target has
     * methodName(JobContext), and silently skips otherwise.
     */
    private static void addPhaseInterceptor(InstrumentClass target, String methodName, String interceptorClassName) throws InstrumentException {
        InstrumentMethod method = target.getDeclaredMethod(methodName, SchedulerXConstants.JOB_CONTEXT);
        if (method != null) {
            method.addInterceptor(interceptorClassName);
        }
    }

    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        // Must be set before setup runs, because setup passes every registration through this
        // template.
        this.transformTemplate = transformTemplate;
    }
}
