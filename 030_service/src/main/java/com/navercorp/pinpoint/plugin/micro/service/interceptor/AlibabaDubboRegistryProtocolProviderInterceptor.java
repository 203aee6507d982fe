/*
 * Wraps the registry protocol call whose result is logged as the registered provider URL. When the
 * registry URL in the second argument has "simplified" set, before appends
 * "__micro.service.app.id__" and "__micro.service.env__" to its "extra-keys" parameter. The URL's
 * parameter map cannot be edited in place, so before swaps the map held inside that wrapper for an
 * edited HashMap copy by reflection, caching the field handle in mapField. After the call, the
 * result is cached in ShutDownContext.AlibabaDubboProviderUrlMap.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.StringUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.dubbo.common.URL;

public class AlibabaDubboRegistryProtocolProviderInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    /**
     * Handle to the field "m" of the parameter map's class, resolved once and shared by later
     * calls. It is volatile and built under lock, so only one thread initializes it.
     */
    private volatile Field mapField;
    private final Object lock = new Object();

    @Override
    public void before(Object target, Object[] args) {
        final URL registryUrl = (URL)args[1];

        if(registryUrl.getParameter("simplified", false)) {
            String extraKeys = registryUrl.getParameter("extra-keys", "");
            // With extra-keys "a,b" the result is
            // "a,b,__micro.service.app.id__,__micro.service.env__". With a blank value it starts
            // at the first added key, with no leading comma.
            if(!StringUtils.isBlank(extraKeys)) {
                extraKeys += ",";
            }
            extraKeys += "__micro.service.app.id__";
            extraKeys += ",";
            extraKeys += "__micro.service.env__";
            try {
                final Field parameters = ClassLoadUtils.getField(URL.class, "parameters");
                parameters.setAccessible(true);

                final Map<String, String> parametersMap = (Map)parameters.get(registryUrl);
                // the parameters map is unmodifiable, so its backing map field is replaced
                if(mapField == null) {
                    synchronized (lock) {
                        if (mapField == null) {
                            // The field is looked up on the runtime class of the first map seen,
                            // so later URLs must wrap their parameters in that same class. Its
                            // final modifier is cleared so the set below can write it.
                            final Field field = ClassLoadUtils.getField(parametersMap.getClass(), "m");
                            ClassLoadUtils.updateFinalModifierField(field);
                            field.setAccessible(true);
                            mapField = field;
                        }
                    }
                }

                // The copy keeps every existing parameter and only overwrites extra-keys.
                final HashMap<String, String> newMap = new HashMap<String, String>(parametersMap);
                newMap.put("extra-keys", extraKeys);

                // The swap changes the map seen by every holder of this URL object, not only this
                // call.
                mapField.set(parametersMap, newMap);
            } catch (Throwable t) {
                LOGGER.error("update registry simplified extra-keys error,{},", args[0], t);
            }
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // putIfAbsent keeps the first result for each first argument, so a later call with the
        // same key does not replace the cached value.
        ShutDownContext.AlibabaDubboProviderUrlMap.putIfAbsent(args[0], result);

        LOGGER.debug("getRegisteredProviderUrl key:" + args[0] + ", value:" + result);
    }
}
