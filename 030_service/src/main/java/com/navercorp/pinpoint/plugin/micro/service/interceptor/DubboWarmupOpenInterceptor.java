/*
 * Ensures the target can answer a lookup of remote.timestamp. Before a call whose args[0] names
 * that parameter (compared ignoring case), it checks the target's parameters map for a non-empty
 * remote.timestamp entry. If there is none, the map is copied into a new ConcurrentHashMap with
 * remote.timestamp set to the value under timestamp, and the copy is written into the field by
 * reflection. Because this happens before the intercepted call runs, that call reads the new map.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DubboWarmupOpenInterceptor implements AroundInterceptor {

    private final PLogger          LOGGER          = PLoggerFactory.getLogger(this.getClass());

    private final String           REMOTE_TIMESTAMP_KEY = "remote.timestamp";

    private final String           IIMESTAMP_KEY = "timestamp";

    @Override
    public void before(Object target, Object[] args) {
        String name = (String)args[0];
        if (!REMOTE_TIMESTAMP_KEY.equalsIgnoreCase(name)) {
            return;
        }
        
        try {
            // getDeclaredField looks only at target's own runtime class, so an instance of a
            // subclass throws NoSuchFieldException, which the catch below logs.
            Field f = target.getClass().getDeclaredField("parameters");
            f.setAccessible(true);
            Map<String, String> parameters = (Map<String, String>)f.get(target);
            // check if target already has remote.timestamp
            if (parameters.get(REMOTE_TIMESTAMP_KEY) != null && parameters
                .get(REMOTE_TIMESTAMP_KEY).length() > 0) {
                return;
            }
            
            // copy the parameters into a new ConcurrentHashMap and add remote.timestamp there
            ConcurrentHashMap<String, String> newParameters = new ConcurrentHashMap<String, String>();
            newParameters.putAll(parameters);
            String timeStampValue = parameters.get(IIMESTAMP_KEY);
            // ConcurrentHashMap rejects null values, so a missing timestamp entry throws here and
            // the field keeps its old map.
            newParameters.put(REMOTE_TIMESTAMP_KEY, timeStampValue);
            
            // Must run before f.set so the write can replace the field's value.
            ClassLoadUtils.updateFinalModifierField(f);
            f.set(target, newParameters); 
        } catch (Throwable e) {
            // On any failure the original parameters stay in place and the lookup proceeds
            // unchanged.
            LOGGER.warn("receive exception:{} when add timestamp parameters for warmup", e);
        }
        
    }

    @Override
    public void after(Object target, Object[] args, Object result,
            Throwable throwable) {
    }

}
