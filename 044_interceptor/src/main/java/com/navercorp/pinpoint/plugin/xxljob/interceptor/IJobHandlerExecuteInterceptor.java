/*
 * Finds job handler classes as they pass through the intercepted call and instruments them at
 * runtime. after() reads the bean name from the first argument and the handler from the second. It
 * skips three handler classes from the xxl-job core impl package and any class TargetBeanFilter
 * already records, then passes the rest to processBean. processBean registers an
 * IJobHandlerTransformer carrying the bean name and retransforms the loaded class. Each class is
 * attempted once, because after() marks it transformed whether or not processBean succeeded.
 */
package com.navercorp.pinpoint.plugin.xxljob.interceptor;

import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.OnTheFlyTransformTemplate;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.xxljob.IJobHandlerTransformer;
import com.navercorp.pinpoint.plugin.xxljob.filter.TargetBeanFilter;
import com.xxl.job.core.handler.IJobHandler;

import java.lang.instrument.Instrumentation;
import java.util.HashSet;
import java.util.Set;

public class IJobHandlerExecuteInterceptor implements AroundInterceptor {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    private final ClassLoader classLoader;
    private final Instrumentor instrumentor;
    private OnTheFlyTransformTemplate onTheFlyTransformTemplate;

    /**
     * Holds the script, GLUE and method handler class names, which have their own constructor and
     * execute interceptors and are therefore not retransformed here.
     */
    private final Set<String> ignoredIJobHandler;
    private final TargetBeanFilter filter;

    public IJobHandlerExecuteInterceptor(Instrumentor instrumentor, ClassLoader classLoader,
                                         OnTheFlyTransformTemplate onTheFlyTransformTemplate, TargetBeanFilter filter){
        this.classLoader = classLoader;
        this.instrumentor = instrumentor;
        this.onTheFlyTransformTemplate = onTheFlyTransformTemplate;
        this.filter = filter;

        Set<String> ignoredIJobHandler = new HashSet<>();
        ignoredIJobHandler.add("com.xxl.job.core.handler.impl.ScriptJobHandler");
        ignoredIJobHandler.add("com.xxl.job.core.handler.impl.GlueJobHandler");
        ignoredIJobHandler.add("com.xxl.job.core.handler.impl.MethodJobHandler");
        this.ignoredIJobHandler = ignoredIJobHandler;
    }

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // All work happens after the call returns; fewer than two arguments means there is no
        // bean-name and handler pair to inspect.
        if (args == null || args.length < 2) {
            return;
        }
        if (args[0] !=null && args[1] instanceof IJobHandler) {
            String className = args[1].getClass().getName();
            if (ignoredIJobHandler.contains(className)) {
                return;
            }
            // Keyed by class name, so a class registered under several bean names is
            // transformed once, with the first bean name.
            if (!filter.isTransformed(className)) {
                // The bean name is taken through toString, so a non-String first argument
                // contributes its string form.
                processBean(args[0].toString(), args[1], className);
                filter.addTransformed(className);
            }
        }
    }

    private final void processBean(String classBeanName, Object iJobHandler, String className) {
        if (iJobHandler == null) {
            return;
        }
        final Class<?> clazz = iJobHandler.getClass();
        if (clazz == null) {
            return;
        }

        try{
            // The transformer is registered first so that retransformClasses, which re-runs
            // transformation on an already loaded class, picks it up; reversing the order would
            // retransform without it.
            onTheFlyTransformTemplate.transform(className, new IJobHandlerTransformer(classBeanName));

            final Instrumentation instrumentation = onTheFlyTransformTemplate.getInstrumentContext().getInstrumentation();
            instrumentation.retransformClasses(clazz);
            filter.addTransformed(className);
            if (logger.isInfoEnabled()) {
                logger.info("Transform {}", clazz.getName());
            }
        }catch (Exception e){
            if (logger.isErrorEnabled()) {
                logger.error("Fail to transform {}", clazz.getName(), e);
            }
        }
    }
}
