/*
 * Copies the job id (first constructor argument) and the glue type (fourth argument) onto the
 * script handler through accessors, so ScriptJobHandlerExecuteInterceptor can name its span after
 * them.
 */
package com.navercorp.pinpoint.plugin.xxljob.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.xxljob.accessor.GlueTypeEnumAccessor;
import com.navercorp.pinpoint.plugin.xxljob.accessor.JobIdAccessor;
import com.xxl.job.core.glue.GlueTypeEnum;

public class ScriptJobHandlerConstructorInterceptor implements AroundInterceptor {
    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    @Override
    public void before(Object target, Object[] args) {
        try {
            // Each value is stored only when the target implements the matching accessor. A wrong
            // argument type or a short argument array throws inside the try and is logged, which
            // skips any value not yet stored and leaves construction unaffected.
            if (target instanceof JobIdAccessor) {
                ((JobIdAccessor) target)._$PINPOINT$_setJobId((Integer) args[0]);
            }
            if (target instanceof GlueTypeEnumAccessor) {
                ((GlueTypeEnumAccessor) target)._$PINPOINT$_setGlueTypeEnum((GlueTypeEnum) args[3]);
            }
        } catch (Exception e) {
            logger.error("Fail to init params of ScriptJobHandler", e);
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

    }
}
