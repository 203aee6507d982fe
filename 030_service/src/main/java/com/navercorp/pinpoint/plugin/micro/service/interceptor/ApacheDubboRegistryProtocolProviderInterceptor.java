/*
 * Wraps a Dubbo registry protocol call whose arguments are a key and a registry URL. When the
 * registry URL is in simplified mode, before() adds two agent keys to its "extra-keys" parameter.
 * It does this by replacing the map that backs the URL's parameter map. after() caches the call's
 * result for each key in the shared provider URL map, keeping the first result per key, up to 5000
 * entries.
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

import org.apache.dubbo.common.URL;

public class ApacheDubboRegistryProtocolProviderInterceptor implements AroundInterceptor {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    /**
     * Reflective handle to the "m" field of the parameter map's class. It is set once with
     * double-checked locking, and volatile makes the published Field visible to other threads.
     */
    private volatile Field mapField;

    private final Object lock = new Object();

    @Override
    public void before(Object target, Object[] args) {
        URL registryUrl = (URL) args[1];
        if (registryUrl.getParameter("simplified", false)) {
            // Example: with extra-keys set to "a,b", the result is
            // "a,b,__micro.service.app.id__,__micro.service.env__". With it absent or blank, no
            // leading comma is added.
            String extraKeys = registryUrl.getParameter("extra-keys", "");
            if (!StringUtils.isBlank(extraKeys)) {
                extraKeys += ",";
            }
            extraKeys += "__micro.service.app.id__";
            extraKeys += ",";
            extraKeys += "__micro.service.env__";
            try {
                // replace the backing map of the url parameters so the extra keys survive simplification
                Field parameters = ClassLoadUtils.getField(URL.class, "parameters");
                parameters.setAccessible(true);
                Map<String, String> parametersMap = (Map<String, String>) parameters.get(registryUrl);
                if (mapField == null) {
                    synchronized (lock) {
                        if (mapField == null) {
                            // Taken from the class of the first parameter map seen, so every later
                            // URL's parameter map must have that same class for the cached field
                            // to apply.
                            Field field = ClassLoadUtils.getField(parametersMap.getClass(), "m");
                            // The final modifier is cleared so that the set call below can replace
                            // the field's value.
                            ClassLoadUtils.updateFinalModifierField(field);
                            field.setAccessible(true);
                            mapField = field;
                        }
                    }
                }
                // The copy keeps every existing parameter and overrides only extra-keys. The new
                // HashMap then becomes the backing map.
                HashMap<String, String> newMap = new HashMap(parametersMap);
                newMap.put("extra-keys", extraKeys);
                mapField.set(parametersMap, newMap);
            } catch (Throwable t) {
                LOGGER.error("update registry simplified extra-keys error,{},", args[0], t);
            }
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // At 5000 entries the result is not stored, even for a key not yet present.
        if (ShutDownContext.ApacheDubboProviderUrlMap.size() >= 5000) {
            LOGGER.warn("getRegisteredProviderUrl error size:" + ShutDownContext.ApacheDubboProviderUrlMap.size() + "over " + 5000);
            return;
        }
        // putIfAbsent keeps the first result stored for a key, so later calls with the same key do
        // not change it.
        ShutDownContext.ApacheDubboProviderUrlMap.putIfAbsent(args[0], result);
        LOGGER.debug("getRegisteredProviderUrl key:" + args[0] + ", value:" + result + "size:" + ShutDownContext.ApacheDubboProviderUrlMap.size());
    }
}
