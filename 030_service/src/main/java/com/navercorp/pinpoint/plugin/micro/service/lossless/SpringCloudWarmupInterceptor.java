/*
 * After the hooked call returns a list of load-balancer servers, reads each server's registry
 * metadata for a warmup timestamp, weight, warmup time and curve exponent, and gives each server a
 * weight scaled to its warmup progress. If every server has finished warming up, the list is left
 * as it is. Otherwise setResult rewrites the returned list in place so it holds one server, picked
 * at random by weight. Start times live in the static startTimeCache, so a server's warmup runs
 * from the first time this client saw it.
 */
package com.navercorp.pinpoint.plugin.micro.service.lossless;

import com.alibaba.cloud.nacos.ribbon.NacosServer;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.common.MseCommonConstants;
import com.netflix.loadbalancer.Server;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.springframework.cloud.consul.discovery.ConsulServer;
import org.springframework.cloud.zookeeper.discovery.ZookeeperInstance;
import org.springframework.cloud.zookeeper.discovery.ZookeeperServer;

/**
 * <p>Description: while servers are warming up, narrows the server list to one server picked by warmup weight</p>
 */
public class SpringCloudWarmupInterceptor implements AroundInterceptor {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    /**
     * Maps host:port:metadata-timestamp to a local start time in ms, stored as a string.
     * clearCache locks the map itself because iterating a synchronized map needs that.
     */
    private static Map<String, String> startTimeCache = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Past this size clearCache drops only entries older than an hour, so the map can stay above
     * it while entries are recent.
     */
    private static final Integer CACHE_SIZE = 1000;

    /**
     * One hour in ms. Metadata timestamps this old or older are not cached and count as fully
     * warmed up.
     */
    private static final long defaultExpiredTime = 60 * 60 * 1000;

    @Override
    public void before(Object target, Object[] args) {

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

        if (DegradeCenter.degradeServiceWarmup()) {
            logger.warn("MSE Service warmup degraded.");
            return;
        }

        List<Server> allList = (List<Server>) result;
        int serverCount = allList.size();
        boolean sameWeight = true;
        boolean isPass = true;
        int[] weights = new int[serverCount];
        int totalWeight = 0;
        for (int i = 0; i < serverCount; ++i) {
            Server sr = allList.get(i);
            Map<String, String> metadata = parseMetadata(sr);
            // The metadata timestamp is part of the key, so an instance that comes back on the
            // same host and port with a new timestamp gets a fresh entry.
            String tsKey = sr.getHost() + ":" + sr.getPort() + ":" +
                    metadata.get(MseCommonConstants.WARMUP_PAIRS.get("profiler.micro.service.warmup.timestamp"));
            String timestampStr = startTimeCache.get(tsKey);
            if (timestampStr == null) {
                long now = System.currentTimeMillis();
                // A missing timestamp defaults to exactly now minus one hour, which fails the
                // strict test below. For example, with now at 10,000,000 the default is 6,400,000,
                // which is not cached, and its uptime of 3,600,000 ms counts as warmed up.
                timestampStr = (metadata.get(MseCommonConstants.WARMUP_PAIRS.get("profiler.micro.service.warmup.timestamp")) != null)
                        ? metadata.get(MseCommonConstants.WARMUP_PAIRS.get("profiler.micro.service.warmup.timestamp")) :
                        String.valueOf(now - defaultExpiredTime);
                // A timestamp within the last hour is replaced with now and cached, so warmup runs
                // from first sight by this client, not from the registry value.
                if (Long.parseLong(timestampStr) > now - defaultExpiredTime) {
                    timestampStr = String.valueOf(now);
                    startTimeCache.put(tsKey, timestampStr);

                    // clear the cache
                    if (startTimeCache.size() > CACHE_SIZE) {
                        clearCache();
                    }
                }
            }

            // Defaults when metadata is absent: weight 100, warmup time 0 (no warmup), curve
            // exponent 2.
            String weightStr = (metadata.get(MseCommonConstants.WARMUP_PAIRS.get("profiler.micro.service.warmup.weight")) != null)
                    ? metadata.get(MseCommonConstants.WARMUP_PAIRS.get("profiler.micro.service.warmup.weight")) :
                    "100";

            String warmupTimeStr = (metadata.get(MseCommonConstants.WARMUP_PAIRS.get("profiler.micro.service.warmup.time")) != null)
                    ? metadata.get(MseCommonConstants.WARMUP_PAIRS.get("profiler.micro.service.warmup.time")) :
                    "0";

            String funcTypeStr = (metadata.get(MseCommonConstants.WARMUP_PAIRS.get("profiler.micro.service.warmup.func.type")) != null)
                    ? metadata.get(MseCommonConstants.WARMUP_PAIRS.get("profiler.micro.service.warmup.func.type")) :
                    "2";

            int warmupTime = parseWarmupTime(warmupTimeStr);
            long timestamp = Long.parseLong(timestampStr);
            // Stays true only while every server's uptime has reached its warmup time, so one
            // server still warming up is enough to narrow the list.
            isPass = isPass && (System.currentTimeMillis() - timestamp >= warmupTime);
            int weight = getWeight(timestamp, warmupTime, Integer.parseInt(weightStr), Integer.parseInt(funcTypeStr));
            weights[i] = weight;
            totalWeight += weight;
            // Each weight is compared with the first one. If all are equal, the weighted pick is
            // skipped for a uniform one.
            if (sameWeight && weight != weights[0]) {
                sameWeight = false;
            }
        }
        if (isPass) {
            return;
        }
        // Weighted pick. With weights [20,100], the total is 120. An offset of 50 becomes 30 after
        // the first server and -70 after the second, which picks the second server. An offset of
        // 10 picks the first.
        if (totalWeight > 0 && !sameWeight) {
            int offset = new Random().nextInt(totalWeight);
            for (int i = 0; i < serverCount; ++i) {
                offset -= weights[i];
                if (offset < 0) {
                    setResult(result, allList.get(i));
                    return;
                }
            }
        }
        // Reached when all weights are equal or total 0. An empty list leaves isPass true and
        // returns earlier, so nextInt always gets a positive bound here.
        setResult(result, allList.get(new Random().nextInt(serverCount)));
    }

    /**
     * Removes entries whose start time is more than an hour old, through the iterator, while
     * holding the map's lock.
     */
    private void clearCache() {
        synchronized (startTimeCache) {
            Iterator<String> keys = startTimeCache.keySet().iterator();
            while (keys.hasNext()) {
                String tsKey = keys.next();
                String timestampStr = startTimeCache.get(tsKey);
                boolean isExpired = (Long.parseLong(timestampStr) + defaultExpiredTime
                        < System.currentTimeMillis());
                if (isExpired) {
                    keys.remove();
                }
            }
        }
    }

    /**
     * An ArrayList is cleared and given the chosen server. For the two immutable list types,
     * private fields are overwritten by reflection. Any other list type is logged and left
     * unchanged.
     */
    private void setResult(Object result, Server server) {
        List<Server> servers;
        if (result instanceof ArrayList) {
            servers = (List<Server>) result;
            servers.clear();
            servers.add(server);
        } else if (result.getClass().getSimpleName().equals("RegularImmutableList")) {
            servers = (List<Server>) result;
            Field array = getDeclaredField(result, "array");
            array.setAccessible(true);
            // The new array keeps the list's length, with every slot holding the chosen server, so
            // the size the list reports stays consistent with the array.
            Object[] arr = new Object[servers.size()];
            for (int i = 0; i < servers.size(); i++) {
                arr[i] = server;
            }
            try {
                array.set(result, arr);
            } catch (Exception e) {
                logger.error("Modified the value of RegularImmutableList failed,result={}", result, e);
            }
        } else if (result.getClass().getSimpleName().equals("SingletonImmutableList")) {
            Field element = getDeclaredField(result, "element");
            element.setAccessible(true);
            try {
                element.set(result, server);
            } catch (Exception e) {
                logger.error("Modified the value of SingletonImmutableList failed,result={}", result, e);
            }
        } else {
            logger.error("Modified the value of result failed,serversType={}", result.getClass().getSimpleName());
        }
    }

    /**
     * Walks from the runtime class up the superclass chain, stopping before Object, and returns
     * the first field declared with that name, or null if none is found.
     */
    public static Field getDeclaredField(Object object, String fieldName) {
        Field field = null;
        Class<?> clazz = object.getClass();
        for (; clazz != Object.class; clazz = clazz.getSuperclass()) {
            try {
                field = clazz.getDeclaredField(fieldName);
                return field;
            } catch (Exception e) {
                // not declared here, try the superclass
            }
        }
        return null;
    }

    /**
     * Chooses where to read metadata by the server's simple class name. Unknown types get an empty
     * map, so every default applies.
     */
    private Map<String, String> parseMetadata(Server server) {
        if ("NacosServer".equals(server.getClass().getSimpleName())) {
            return ((NacosServer) server).getMetadata();
        } else if ("ZookeeperServer".equals(server.getClass().getSimpleName())) {
            return ((ZookeeperServer) server).getInstance().getPayload().getMetadata();
        } else if ("DomainExtractingServer".equals(server.getClass().getSimpleName())) {
            return ((DiscoveryEnabledServer) server).getInstanceInfo().getMetadata();
        } else if ("ConsulServer".equals(server.getClass().getSimpleName())) {
            return ((ConsulServer) server).getMetadata();
        } else {
            return new HashMap<String, String>();
        }
    }

    /**
     * A start time in the future gives weight 1. Only an uptime strictly inside the warmup window
     * is scaled, so a warmup time of 0 keeps the full weight. Negative results are clamped to 0.
     */
    private int getWeight(long timestamp, int warmup, int weight, int funcType) {
        int effectiveWeight = weight;
        if (weight > 0 && timestamp > 0) {
            long uptime = System.currentTimeMillis() - timestamp;
            if (uptime < 0) {
                return 1;
            }
            if (uptime > 0 && uptime < warmup) {
                effectiveWeight = calculateWarmupWeight((int) uptime, warmup, weight, funcType);
            }
        }
        return Math.max(effectiveWeight, 0);
    }

    /**
     * Computes weight × (uptime/warmup)^funcType, rounded and clamped to [1, weight]. For example,
     * uptime 30000, warmup 60000, weight 100 and exponent 2 give 25. An exponent outside 0..100 is
     * reset to 2.
     */
    private int calculateWarmupWeight(int uptime, int warmup, int weight, int funcType) {
        if (funcType < 0 || funcType > 100) {
            funcType = Integer.parseInt("2");
        }
        int warmupWeight = (int) Math.round(Math.pow((double) uptime / warmup, funcType) * weight);
        return warmupWeight < 1 ? 1 : Math.min(warmupWeight, weight);
    }

    /**
     * Multiplies the configured number by WARMUP_UNIT to get the milliseconds compared with
     * uptime. Non-numeric input is logged and yields 0, which means no warmup.
     */
    private int parseWarmupTime(String warmupTime) {
        int warmupMillis = 0;
        try {
            warmupMillis = Integer.parseInt(warmupTime) * MseCommonConstants.WARMUP_UNIT;
        } catch (Exception e) {
            logger.error("Parse warmup time failed", e);
        }
        return warmupMillis;
    }
}
