package com.navercorp.pinpoint.plugin.micro.service.lossless;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.lossless.LossLessRule;
import com.navercorp.pinpoint.bootstrap.microservice.lossless.LosslessRuleConstants;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.Field;

/**
 * Runs after the hooked call and acts at most once, because the flag is static. It either sleeps
 * for the configured delay or rewrites the delay the call returned, unless that Integer is a cached one.
 */
public class DubboDelayedRegistryInterceptor implements AroundInterceptor {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    private static volatile boolean isDelayed = false;


    @Override
    public void before(Object target, Object[] args) {

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

        if(DegradeCenter.degradeServiceWarmup()){
            logger.warn("MSE Lossless online degraded.");
            return;
        }

        LossLessRule lossLessRule = LosslessRuleConstants.LOSS_LESS_RULE;
        Boolean enable = lossLessRule != null ? lossLessRule.getEnable() : LosslessRuleConstants.CLOSE;
        if (LosslessRuleConstants.CLOSE.equals(enable)) {
            return;
        }

        if (lossLessRule.getDelayTime() == null) {
            return;
        }

        // A result that is neither null nor an Integer is left as it is.
        if (result != null && !(result instanceof Integer)) {
            return;
        }

        // Only the first call that gets this far is delayed. Every later call passes straight
        // through.
        if (isDelayed) {
            return;
        } else {
            isDelayed = true;
        }

        // No delay returned: block the registration for the configured delay
        Integer delayedTime = (Integer) result;
        // A null result means the call gave no delay. Sleep here on the calling thread for
        // delayTime seconds, so 30 gives 30000 ms.
        if (delayedTime == null) {
            try {
                Thread.sleep(lossLessRule.getDelayTime().longValue() * 1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.error("MSE Service delayed register failed", e);
            }
            return;
        }

        // Integer.valueOf's cached instance is shared JVM-wide, so it is left as it is
        if (delayedTime == Integer.valueOf(delayedTime.intValue())) {
            return;
        }

        // Overwrite the returned delay value in place
        Class<?> clazz = delayedTime.getClass();
        try {
            Field field = clazz.getDeclaredField("value");
            field.setAccessible(true);
            field.setInt(delayedTime,
                    lossLessRule.getDelayTime() * 1000);
        } catch (Exception e) {
            logger.error("MSE Service delayed register failed", e);
        }
    }
}
