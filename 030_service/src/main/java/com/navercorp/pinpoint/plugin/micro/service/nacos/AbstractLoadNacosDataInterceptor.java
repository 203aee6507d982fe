/*
 * Provides a helper that makes an existing map match a new one in place, logging which keys were
 * deleted, added and replaced. Subclasses use it to overwrite loaded configuration with freshly
 * parsed content while keeping the original map object.
 */
package com.navercorp.pinpoint.plugin.micro.service.nacos;

import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractLoadNacosDataInterceptor {
    private static final PLogger LOGGER = PLoggerFactory.getLogger(AbstractLoadNacosDataInterceptor.class);

    /**
     * Keys whose new value is null count as absent, so they are deleted if oldMap has them. If
     * either map is null, only the sizes are logged and oldMap is left unchanged. Example: old
     * {a=1, b=2} and new {b=3, c=4} give toDel {a}, toAdd {c}, toReplace {b}, leaving old as {b=3,
     * c=4}.
     */
    protected static <K, V> void replaceMap(Map<K, V> oldMap, Map<K, V> newMap) {
        if (null == oldMap || null == newMap) {
            String oldStr = "<null>";
            if (oldMap != null) {
                oldStr = oldMap.size() + "";
            }
            String newStr = "<null>";
            if (newMap != null) {
                newStr = newMap.size() + "";
            }

            LOGGER.warn("[sca-nacosfix]oldMap->{},newMap->{}", oldStr, newStr);
            return;
        }

        // Starts with every old key; each key with a non-null new value is removed, leaving only
        // the keys that must go.
        Set<K> toDel = new HashSet<>(oldMap.keySet());
        Set<K> toAdd = new HashSet<>();
        Set<K> toReplace = new HashSet<>();

        LOGGER.warn("[sca-nacosfix]oldMap->{},newMap->{}", oldMap.size(), newMap.size());

        Set<K> keys = newMap.keySet();
        for (K key : keys) {
            V newVal = newMap.get(key);
            V oldVal = oldMap.get(key);
            if (null == newVal) {
                continue;
            }
            toDel.remove(key);
            if (null == oldVal) {
                toAdd.add(key);
                continue;
            }
            // Equal values are skipped, so unchanged keys are neither written nor logged.
            if (!newVal.equals(oldVal)) {
                toReplace.add(key);
            }
        }

        StringBuilder logStr = new StringBuilder("del keys:{");
        for (K key : toDel) {
            logStr.append(key).append("=");
            logStr.append(oldMap.get(key)).append(",");
            oldMap.remove(key);
        }
        logStr.append("}");
        LOGGER.warn("[sca-nacosfix] {}", logStr.toString());

        logStr = new StringBuilder("add keys:{");
        for (K key : toAdd) {
            logStr.append(key).append("=");
            logStr.append(newMap.get(key)).append(",");
            oldMap.put(key, newMap.get(key));
        }
        logStr.append("}");
        LOGGER.warn("[sca-nacosfix] {}", logStr.toString());

        logStr = new StringBuilder("replace keys:{");
        for (K key : toReplace) {
            V oldVal = oldMap.get(key);
            V newVal = newMap.get(key);

            logStr.append(key).append("={");
            logStr.append(oldVal).append("=>");
            logStr.append(newVal).append("},");

            oldMap.put(key, newMap.get(key));
        }
        logStr.append("}");
        LOGGER.warn("[sca-nacosfix] {}", logStr.toString());

        LOGGER.warn("[sca-nacosfix]returnProperties->{}", oldMap.size());
    }
}
