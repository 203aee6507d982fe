/*
 * Process-wide store of the latest config text per group and dataId, written by the listener
 * interceptor and read by the load interceptor. Each put first evicts entries older than
 * expireTime and then trims the oldest keys down to cacheMaxSize, so cleanup happens only on
 * writes. get returns whatever is stored, expired or not.
 */
package com.navercorp.pinpoint.plugin.micro.service.nacos;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SCANacosCache {
    private static final PLogger LOGGER = PLoggerFactory.getLogger(SCANacosCache.class);

    private static long expireTime = MicroServiceConfig.getNacosCacheExpireTime();
    private static long cacheMaxSize = MicroServiceConfig.getNacosCacheMaxSize();

    private static class CacheItem {
        public long nanoTime;
        public String configInfo;

        public CacheItem(String configInfo) {
            this.configInfo = configInfo;
            this.nanoTime = System.nanoTime();
        }
    }

    /**
     * Single calls are synchronized, and clearCache locks the map explicitly while iterating.
     * LinkedHashMap keeps first-insertion order, and overwriting an existing key does not move it,
     * although the item's timestamp is renewed.
     */
    private static Map<String, CacheItem> cache = Collections.synchronizedMap(new LinkedHashMap<>());


    public static void put(String group, String dataId, String configInfo) {
        clearCache();
        CacheItem cacheItem = new CacheItem(configInfo);
        cache.put(group + "@" + dataId, cacheItem);
    }

    public static String get(String group, String dataId) {
        CacheItem cacheItem = cache.get(group + "@" + dataId);
        if (cacheItem == null) {
            return null;
        }

        return cacheItem.configInfo;
    }

    private static void clearCache() {
        long currentNanoTime = System.nanoTime();
        synchronized (cache) {
            try {
                Iterator<Map.Entry<String, CacheItem>> iterator = cache.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, CacheItem> entry = iterator.next();
                    // Timestamps come from System.nanoTime, so expireTime is compared in
                    // nanoseconds.
                    final boolean expired = (currentNanoTime - entry.getValue().nanoTime) > expireTime;
                    LOGGER.debug("[sca-nacosfix]" + currentNanoTime + "-" + entry.getValue().nanoTime + ">" + expireTime + "->" + expired);
                    if (expired) {
                        iterator.remove();
                    }
                }
            } catch (Throwable e) {
                LOGGER.error("[sca-nacosfix]error at clear cache", e);
            }
        }

        if (cache.size() > cacheMaxSize) {
            synchronized (cache) {
                // For example, with cacheMaxSize 2 and 5 entries left, the first 3 keys in
                // insertion order are removed. The new item is added afterwards, so right after
                // put the map can hold cacheMaxSize plus one.
                long numToRemove = cache.size() - cacheMaxSize;
                // drop the oldest entries first
                Iterator<String> iterator = cache.keySet().iterator();
                while (iterator.hasNext()) {
                    iterator.next();
                    if (numToRemove <= 0) {
                        break;
                    }

                    iterator.remove();
                    numToRemove--;
                }
            }
        }
    }
}
