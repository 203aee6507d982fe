/*
 * Overrides the timeout parameters of an Apache Dubbo URL in place whenever a lookup of the
 * "timeout" parameter is intercepted, taking the per-service override from TimeoutConfigSyncUtil.
 * before() calls checkMseTimeout, which derives the service id from path, version and group and
 * chooses a path. initUpdate applies a first override and saves each original timeout key under a
 * ".before" suffix. update moves from one override version to another, and rollback puts the saved
 * originals back. Each path writes a freshly built map into the URL's parameters field by
 * reflection and then empties its numbers cache, while "mse.timeout.version" marks which override
 * is applied.
 */
package com.navercorp.pinpoint.plugin.micro.service.timeout.dubbo.apache;

import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.common.CommonConstants;
import com.navercorp.pinpoint.bootstrap.microservice.timeout.DubboTimeoutUpdate;
import com.navercorp.pinpoint.bootstrap.microservice.timeout.TimeoutConfigSyncUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.dubbo.common.URL;

public class ApacheDubboTimeoutUrlInterceptor implements AroundInterceptor {
    /**
     * Each reflection failure is logged and swallowed, so the intercepted call continues with the
     * URL's parameters as they stand.
     */
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());


    @Override
    public void before(Object target, Object[] args) {
        // Degraded timeout handling leaves the URL untouched.
        if (DegradeCenter.degradeTimeout()) {
            return;
        }
        // Only the exact key "timeout" as second argument triggers the check, though every key
        // ending in "timeout" is then rewritten.
        if (args[1] != null) {
            String key = (String)args[1];
            if ("timeout".equals(key)) {
                checkMseTimeout(target);
            }
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

    }

    /**
     * Four cases. No marker and no override does nothing, and no marker with an override does a
     * first application. Marker plus override moves to the new version, and a marker without an
     * override means it was withdrawn, so the URL is rolled back.
     */
    private void checkMseTimeout(Object target) {
        URL url = (URL)target;
        Map<String, String> params =  url.getParameters();
        String version = params.get("mse.timeout.version");
        String serviceId = getServiceId(url);
        DubboTimeoutUpdate update = TimeoutConfigSyncUtil.getDubboServiceUpdate(serviceId);
        if (version == null) {
            if (update != null) {
                // The lock covers only the first application, and initUpdate re-checks the marker
                // inside it, so a thread that lost the race does not back up overridden values as
                // originals.
                synchronized (url) {
                    initUpdate(target, update, serviceId);
                }
            }
        } else {
            if (update != null) {
                update(target, version, update, serviceId);
            } else {
                rollback(target);
            }
        }
    }

    private void initUpdate(Object target, DubboTimeoutUpdate update, String serviceId) {
        Map<String, Long> updateConfig = update.getUpdateConfig();
        if (updateConfig == null || updateConfig.size() == 0) {
            // 没有超时配置，移除缓存
            TimeoutConfigSyncUtil.removeDubboServiceUpdate(serviceId);
            return;
        }
        try {
            Field parametersField = target.getClass().getDeclaredField("parameters");
            parametersField.setAccessible(true);
            Map<String, String> parameters = (Map<String, String>)parametersField.get(target);
            // Already applied by a thread that held the lock first.
            if (parameters.containsKey("mse.timeout.version")) {
                return;
            }
            // backup
            Map<String, String> before = new HashMap<String, String>();
            // Example: {timeout=3000, path=demo} gives the backup {timeout.before=3000}.
            for (Iterator<Map.Entry<String, String>> i = parameters.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry<String, String> entry = i.next();
                String key = entry.getKey();
                String value = entry.getValue();
                if (key.endsWith("timeout")) {
                    before.put(key + ".before", value);
                }
            }
            // The copy keeps every existing parameter. With updateConfig {timeout=1000} and
            // version v2, the result is {timeout=1000, timeout.before=3000, path=demo,
            // mse.timeout.version=v2}.
            Map<String, String> map = new HashMap<String, String>();
            map.putAll(parameters);
            for (Iterator<Map.Entry<String, Long>> i = updateConfig.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry<String, Long> entry = i.next();
                String key = entry.getKey();
                Long value = entry.getValue();
                // Null, zero or negative values are ignored, leaving the original timeout for that
                // key in place.
                if (value != null && value > 0) {
                    map.put(key, String.valueOf(value));
                }
            }
            if (before.size() > 0) {
                map.putAll(before);
            }
            map.put("mse.timeout.version", update.getUpdateVersion());

            // update
            // Lets set() below replace the URL's parameters map, which is held in a final field.
            ClassLoadUtils.updateFinalModifierField(parametersField);
            // Stored unmodifiable, and clearNumbers follows so numbers parsed from the old map are
            // not reused.
            parametersField.set(target, Collections.unmodifiableMap(map));
            clearNumbers(target);
        } catch (Throwable t) {
            LOGGER.warn("initUpdate exception:{} when update timeout parameters of url", t);
        }
    }

    /**
     * Moves the URL from one override version to the next, rebuilding from the saved originals so
     * a key left out of the new config returns to its original value, not to the old override.
     */
    private void update(Object target, String version, DubboTimeoutUpdate update, String serviceId) {
        // An equal version means there is nothing to change.
        if (version.equals(update.getUpdateVersion())) {
            return;
        }
        Map<String, Long> updateConfig = update.getUpdateConfig();
        // With an empty config, the cached update is removed while the URL keeps its current
        // parameters on this call.
        if (updateConfig == null || updateConfig.size() == 0) {
            TimeoutConfigSyncUtil.removeDubboServiceUpdate(serviceId);
            return;
        }
        try {
            Field parametersField = target.getClass().getDeclaredField("parameters");
            parametersField.setAccessible(true);
            Map<String, String> parameters = (Map<String, String>)parametersField.get(target);
            Map<String, String> before = new HashMap<String, String>();
            for (Iterator<Map.Entry<String, String>> i = parameters.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry<String, String> entry = i.next();
                String key = entry.getKey();
                String value = entry.getValue();
                // Removing the seven-character ".before" suffix turns timeout.before=3000 back
                // into timeout=3000.
                if (key.endsWith("timeout.before")) {
                    before.put(key.substring(0, key.length() - ".before".length()), value);
                }
            }
            Map<String, String> map = new HashMap<String, String>();
            for (Iterator<Map.Entry<String, String>> i = parameters.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry<String, String> entry = i.next();
                String key = entry.getKey();
                String value = entry.getValue();
                // Current timeout keys are dropped, while backups and the version marker are kept
                // because they don't end in "timeout".
                if (!key.endsWith("timeout")) {
                    map.put(key, value);
                }
            }
            if (before.size() > 0) {
                map.putAll(before);
            }
            // Example: backup timeout.before=3000, old override timeout=1000, new config
            // {timeout=2000} gives timeout=2000, timeout.before=3000 and the new version.
            for (Iterator<Map.Entry<String, Long>> i = updateConfig.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry<String, Long> entry = i.next();
                String key = entry.getKey();
                Long value = entry.getValue();
                if (value != null && value > 0) {
                    map.put(key, String.valueOf(value));
                }
            }
            map.put("mse.timeout.version", update.getUpdateVersion());
            // update
            ClassLoadUtils.updateFinalModifierField(parametersField);
            parametersField.set(target, Collections.unmodifiableMap(map));
            clearNumbers(target);
        } catch (Throwable t) {
            LOGGER.warn("update exception:{} when update timeout parameters of url", t);
        }
    }

    /**
     * Returns the parameters to their pre-override state by dropping all timeout and backup keys,
     * putting each original back under its own name and removing the marker. Timeout keys that
     * exist only through the override disappear. Example: {timeout=1000, timeout.before=3000,
     * path=demo, mse.timeout.version=v2} becomes {timeout=3000, path=demo}.
     */
    private void rollback(Object target) {
        try {
            Field parametersField = target.getClass().getDeclaredField("parameters");
            parametersField.setAccessible(true);
            Map<String, String> parameters = (Map<String, String>)parametersField.get(target);
            Map<String, String> before = new HashMap<String, String>();
            for (Iterator<Map.Entry<String, String>> i = parameters.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry<String, String> entry = i.next();
                String key = entry.getKey();
                String value = entry.getValue();
                if (key.endsWith("timeout.before")) {
                    before.put(key.substring(0, key.length() - ".before".length()), value);
                }
            }
            Map<String, String> map = new HashMap<String, String>();
            for (Iterator<Map.Entry<String, String>> i = parameters.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry<String, String> entry = i.next();
                String key = entry.getKey();
                String value = entry.getValue();
                if (!key.endsWith("timeout") && !key.endsWith("timeout.before")) {
                    map.put(key, value);
                }
            }
            if (before.size() > 0) {
                map.putAll(before);
            }
            map.remove("mse.timeout.version");
            ClassLoadUtils.updateFinalModifierField(parametersField);
            parametersField.set(target, Collections.unmodifiableMap(map));
            clearNumbers(target);
        } catch (Throwable t) {
            LOGGER.warn("rollback exception:{} when update parameters of url", t);
        }
    }

    /**
     * Replaces the URL's numbers map, which the Dubbo URL fills with numeric parameter values it
     * has parsed, with an empty one so later reads parse the rewritten parameters. Nothing is done
     * when the map is null or empty.
     */
    private void clearNumbers(Object target) {
        try {
            Field numbersField = target.getClass().getDeclaredField("numbers");
            numbersField.setAccessible(true);
            Map<String, Number> numbers = (Map<String, Number>)numbersField.get(target);
            if (numbers == null || numbers.size() == 0) {
                return;
            }
            ClassLoadUtils.updateFinalModifierField(numbersField);
            numbersField.set(target, new ConcurrentHashMap<String, Number>());
        } catch (Throwable t) {
            LOGGER.warn("clearNumbers exception:{} when update timeout parameters of url", t);
        }
    }

    /**
     * Forms the lookup key for overrides from the URL path and its version and group parameters,
     * which may be missing.
     */
    private String getServiceId(URL url) {
        Map<String, String> params =  url.getParameters();
        String path = url.getPath();
        String version = params.get("version");
        String group = params.get("group");
        return CommonConstants.getServiceId(path, version, group);
    }

}
