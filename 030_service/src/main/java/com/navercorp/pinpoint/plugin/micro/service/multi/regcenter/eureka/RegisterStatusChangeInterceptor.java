/*
 * Moves a status-change listener into the target's private "listeners" map around an intercepted
 * call, unless multi-registry degrade is on. Before the call, args[0] is put into that map under
 * the current time in milliseconds as a string key. After the call, the entry keyed
 * "statusChangeListener" is removed, so the copy under the timestamp key is the one that remains.
 */
package com.navercorp.pinpoint.plugin.micro.service.multi.regcenter.eureka;

import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.Field;
import java.util.Map;

public class RegisterStatusChangeInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());


    @Override
    public void before(Object target, Object[] args) {
        if (DegradeCenter.degradeMultiRegCenter()) {
            return;
        }
        Map listener = getListener(target);
        if (null != listener) {
            // Two calls in the same millisecond produce the same key, so the later listener
            // replaces the earlier one.
            listener.put(System.currentTimeMillis() + "", args[0]);
            LOGGER.warn("Multi Eureka, add status change listener success,{}", args[0]);
        }

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if (DegradeCenter.degradeMultiRegCenter()) {
            return;
        }

        Map listener = getListener(target);
        if (null != listener) {
            // Removal is by key only, so the timestamp-keyed entry added in before is left in
            // place.
            listener.remove("statusChangeListener");
        }
    }

    /**
     * Looks the field up again on every call, without caching, and only on the target's runtime
     * class, not its superclasses.
     */
    private Map getListener(Object target){
        try {
            Class applicationInfoManagerClass = target.getClass();
            Field listenersField = applicationInfoManagerClass.getDeclaredField("listeners");

            // Any failure here returns null after logging.
            ClassLoadUtils.updateFinalModifierField(listenersField);
            listenersField.setAccessible(true);

            return (Map) listenersField.get(target);

        } catch (Throwable t) {
            LOGGER.error("Multi Eureka, add status change listener fail,", t);
        }
        return null;
    }
}
