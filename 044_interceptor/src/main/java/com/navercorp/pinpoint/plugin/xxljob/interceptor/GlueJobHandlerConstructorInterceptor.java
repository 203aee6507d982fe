/*
 * Captures the IJobHandler passed as the first constructor argument and stores it on the target
 * through IJobHandlerAccessor. GlueJobHandlerExecuteInterceptor later reads it there to name its
 * span.
 */
package com.navercorp.pinpoint.plugin.xxljob.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.xxljob.accessor.IJobHandlerAccessor;
import com.xxl.job.core.handler.IJobHandler;

public class GlueJobHandlerConstructorInterceptor implements AroundInterceptor {
    protected final PLogger logger = PLoggerFactory.getLogger(GlueJobHandlerConstructorInterceptor.class);
    protected final boolean isDebug = logger.isDebugEnabled();

    @Override
    public void before(Object target, Object[] args) {
        try {
            // Any failure here, such as a target that does not implement the accessor, is logged
            // and swallowed so construction still proceeds.
            if (args.length >= 1 && (args[0] instanceof IJobHandler)) {
                ((IJobHandlerAccessor)target)._$PINPOINT$_setIJobHandler((IJobHandler)args[0]);
            }
        } catch (Exception e) {
            logger.error("Fail to init IJobHandlerAccessor of GlueJobHandler", e);
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
    }
}
