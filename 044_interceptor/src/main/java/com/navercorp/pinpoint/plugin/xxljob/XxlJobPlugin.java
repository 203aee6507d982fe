/*
 * Wires XXL-JOB tracing into the agent. setup first reads profiler.xxljob.enable and stops if it
 * is false. Otherwise it registers one callback that weaves XxlJobExecutor.registJobHandler,
 * handing its interceptor the plugin's single TargetBeanFilter. Through addHandler it registers
 * three more, for the method, GLUE and script handler classes, each getting accessor fields, a
 * constructor interceptor and an execute interceptor. The callbacks run only when the named class
 * loads. setTransformTemplate must have been called before setup, since setup uses the template
 * field without a null check.
 */
package com.navercorp.pinpoint.plugin.xxljob;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPluginSetupContext;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.xxljob.filter.TargetBeanFilter;

import java.security.ProtectionDomain;

/**
 * XXL-JOB executor (2.2 line): every run of a job handler is a root trace. The built-in method, GLUE and script
 * handlers are woven when they load; a bean-class handler is woven when it is registered with the executor.
 */
public class XxlJobPlugin implements ProfilerPlugin, TransformTemplateAware {

    /**
     * Package prefix of the interceptor classes. addHandler appends the handler name and a suffix,
     * so GlueJobHandler gets ...interceptor.GlueJobHandlerConstructorInterceptor and
     * ...interceptor.GlueJobHandlerExecuteInterceptor.
     */
    private static final String INTERCEPTOR = "com.navercorp.pinpoint.plugin.xxljob.interceptor.";
    private static final String IJOB_HANDLER = "com.xxl.job.core.handler.IJobHandler";

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    /**
     * One filter for the plugin's lifetime: this same instance goes to every registJobHandler
     * interceptor the callback creates, so they all share one record of the handler classes
     * already done.
     */
    private final TargetBeanFilter filter = new TargetBeanFilter();
    private TransformTemplate transformTemplate;

    @Override
    public void setup(ProfilerPluginSetupContext context) {
        // A missing key counts as enabled; with false no callback is registered, so no XXL-JOB
        // class is changed.
        if (!context.getConfig().readBoolean("profiler.xxljob.enable", true)) {
            logger.info("XXL-JOB plugin is not executed because plugin enable value is false.");
            return;
        }
        transformTemplate.transform("com.xxl.job.core.executor.XxlJobExecutor", new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined,
                                        ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                // Matches registJobHandler(String, IJobHandler) exactly; with any other signature
                // getDeclaredMethod gives null and the class is returned without an interceptor.
                InstrumentMethod regist = target.getDeclaredMethod("registJobHandler", "java.lang.String", IJOB_HANDLER);
                if (regist != null) {
                    regist.addInterceptor(INTERCEPTOR + "IJobHandlerExecuteInterceptor", new Object[]{filter});
                }
                return target.toBytecode();
            }
        });
        // Each type array must equal a constructor's parameter list, or getConstructor finds
        // nothing and only execute is woven. MethodJobHandler's list is (Object, Method, Method,
        // Method), which the test fills with a bean, a method and two nulls.
        addHandler("com.xxl.job.core.handler.impl.MethodJobHandler", "MethodJobHandler",
                new String[]{"java.lang.Object", "java.lang.reflect.Method", "java.lang.reflect.Method", "java.lang.reflect.Method"},
                "com.navercorp.pinpoint.plugin.xxljob.accessor.MethodAccessor");
        // GlueJobHandler takes another IJobHandler in its constructor, and the added
        // IJobHandlerAccessor field has room for such a handler.
        addHandler("com.xxl.job.core.handler.impl.GlueJobHandler", "GlueJobHandler",
                new String[]{IJOB_HANDLER, "long"},
                "com.navercorp.pinpoint.plugin.xxljob.accessor.IJobHandlerAccessor");
        // ScriptJobHandler is the only handler given two accessor fields, a job id and a glue
        // type; the test's ScriptJobHandler(7, 1L, "exit 3", GLUE_SHELL) is expected as
        // GLUE(Shell)-ID-7.
        addHandler("com.xxl.job.core.handler.impl.ScriptJobHandler", "ScriptJobHandler",
                new String[]{"int", "long", "java.lang.String", "com.xxl.job.core.glue.GlueTypeEnum"},
                "com.navercorp.pinpoint.plugin.xxljob.accessor.JobIdAccessor",
                "com.navercorp.pinpoint.plugin.xxljob.accessor.GlueTypeEnumAccessor");
    }

    /** the handler gets the accessor fields, its constructor and execute(String) their interceptors */
    private void addHandler(String className, final String name, final String[] constructorTypes, final String... accessors) {
        // name, constructorTypes and accessors are captured by the anonymous callback, which runs
        // later, when className is loaded.
        transformTemplate.transform(className, new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className, Class<?> classBeingRedefined,
                                        ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                // Each name passed to addField is an accessor interface that the woven class is
                // made to implement, with a field behind its getter and setter.
                for (String accessor : accessors) {
                    target.addField(accessor);
                }
                // Null when no constructor has exactly these parameter types; the constructor then
                // goes unwoven while execute is still tried.
                InstrumentMethod constructor = target.getConstructor(constructorTypes);
                if (constructor != null) {
                    constructor.addInterceptor(INTERCEPTOR + name + "ConstructorInterceptor");
                }
                // Only an execute(String) declared by the handler class itself is looked up; its
                // interceptor name is prefix, handler name and ExecuteInterceptor.
                InstrumentMethod execute = target.getDeclaredMethod("execute", "java.lang.String");
                if (execute != null) {
                    execute.addInterceptor(INTERCEPTOR + name + "ExecuteInterceptor");
                }
                return target.toBytecode();
            }
        });
    }

    /**
     * Stores the template that setup and addHandler register their callbacks with; it has to be
     * set before setup runs.
     */
    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        this.transformTemplate = transformTemplate;
    }
}
