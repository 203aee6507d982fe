/*
 * Reads the job name from the @XxlJob annotation on the Method passed as the second constructor
 * argument. It stores that name on the target through MethodAccessor, where
 * MethodJobHandlerExecuteInterceptor appends it to the span's RPC name.
 */
package com.navercorp.pinpoint.plugin.xxljob.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.xxljob.accessor.MethodAccessor;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.lang.reflect.Method;

public class MethodJobHandlerConstructorInterceptor implements AroundInterceptor {
    protected final PLogger logger = PLoggerFactory.getLogger(MethodJobHandlerConstructorInterceptor.class);
    protected final boolean isDebug = logger.isDebugEnabled();

    @Override
    public void before(Object target, Object[] args) {
        try {
            if (args.length >= 2 && (args[1] instanceof Method)) {
                Method method = (Method)args[1];
                if (method != null) {
                    XxlJob xxlJobAnnotation = method.getAnnotation(XxlJob.class);
                    // A method without @XxlJob leaves nothing stored, so the execute span falls
                    // back to plain BEAN(Method).
                    if (xxlJobAnnotation != null) {
                        String annotationName = xxlJobAnnotation.value();
                        ((MethodAccessor)target)._$PINPOINT$_setMethodName(annotationName);
                    }
                }
            }
        } catch (Exception e) {
            // A target lacking the accessor, or any other failure, is logged and swallowed so
            // construction continues.
            logger.error("Fail to init Method of MethodJobHandler", e);
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
    }
}
