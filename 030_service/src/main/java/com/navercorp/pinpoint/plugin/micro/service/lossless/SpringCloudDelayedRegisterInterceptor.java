/*
 * Before the hooked call, blocks the calling thread for the lossless rule's delay time in seconds.
 * It skips the wait if warmup is degraded, the rule is absent or closed, or the delay is missing
 * or not positive. No once-only flag is kept, so every call that passes the checks sleeps.
 */
package com.navercorp.pinpoint.plugin.micro.service.lossless;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.lossless.LossLessRule;
import com.navercorp.pinpoint.bootstrap.microservice.lossless.LosslessRuleConstants;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

public class SpringCloudDelayedRegisterInterceptor implements AroundInterceptor {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    public void before(Object target, Object[] args) {

        if(DegradeCenter.degradeServiceWarmup()){
            logger.warn("MSE Service delayed register degraded.");
            return;
        }

        LossLessRule lossLessRule = LosslessRuleConstants.LOSS_LESS_RULE;
        Boolean enable = lossLessRule != null ? lossLessRule.getEnable() : LosslessRuleConstants.CLOSE;
        // A null rule or a null delay gives a null delayTime, which the check below turns into no
        // wait.
        Long delayTime = lossLessRule != null && lossLessRule.getDelayTime() != null
                ? Long.valueOf(lossLessRule.getDelayTime().longValue()) : null;
        if (LosslessRuleConstants.CLOSE.equals(enable)) {
            return;
        }

        // Zero or negative delays skip the sleep; a delay of 5 sleeps 5000 ms.
        if (delayTime == null || delayTime <= 0) {
            return;
        }

        try {
            Thread.sleep(delayTime * 1000L);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early; the hooked call then goes ahead after the error is
            // logged.
            logger.error("MSE Service delayed register failed", e);
        }
    }

    public void after(Object target, Object[] args, Object result, Throwable throwable) {

    }
}
