/*
 * Adds servers from the extra Eureka client to the list that a DiscoveryEnabledNIWSServerList has
 * just obtained. after reads the list's settings (VIP addresses, secure flag, region, override
 * port, IP use, VIP priority) from its private fields via the cached getField. It asks the client
 * stored as "eurekaClient" for instances on the same VIP addresses with the same settings, and
 * keeps only UP instances. It then appends them in place to the returned result list, so the
 * caller sees both sets. Logging is full the first time for each client name and sampled after
 * that. Any failure is logged and leaves result unchanged.
 */
package com.navercorp.pinpoint.plugin.micro.service.multi.regcenter.eureka;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.bootstrap.util.jdk.ThreadLocalRandom;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.DiscoveryClient;
import com.netflix.discovery.EurekaClient;
import com.netflix.niws.loadbalancer.DiscoveryEnabledNIWSServerList;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ObtainServersInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    /**
     * Keyed by clientName; the presence of a key means the full server list for that client has
     * already been logged once.
     */
    private static ConcurrentHashMap<String, Boolean> hasLoggedMap = new ConcurrentHashMap<String, Boolean>();

    /**
     * One static instance, used only to sample log output.
     */
    private static ThreadLocalRandom random = ThreadLocalRandom.current();

    /**
     * Caches Field lookups by field name, so reflection on DiscoveryEnabledNIWSServerList happens
     * once per field.
     */
    private static ConcurrentHashMap<String, Field> fieldsMap = new ConcurrentHashMap<String, Field>();


    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

        try {
            //target: DiscoveryEnabledNIWSServerList, result: list of DiscoveryEnabledServer
            DiscoveryEnabledNIWSServerList discoveryEnabledNIWSServerList = (DiscoveryEnabledNIWSServerList) target;
            // This is null if EurekaServiceRegistryInterceptor never built the client. The first
            // VIP query then throws, and the catch below leaves result untouched.
            EurekaClient eurekaClient = (EurekaClient) MicroServiceUtil.EUREKA_MULTI_REGISTRY_MAP.get("eurekaClient");

            // Read before the degrade check because the degrade branch also logs the client name.
            String clientName = (String) getField("clientName").get(discoveryEnabledNIWSServerList);
            if (DegradeCenter.degradeMultiRegCenter()) {
                // nextInt(10) returns 0 to 9, so roughly one call in ten logs.
                if (random.nextInt(10) == 0) {
                    LOGGER.warn("Multi Eureka, " + clientName + " origin Server List " + result);
                }
                return;
            }

            List<DiscoveryEnabledServer> serverList = new ArrayList<DiscoveryEnabledServer>();

            String vipServerList = discoveryEnabledNIWSServerList.getVipAddresses();
            boolean isSecure = (boolean) getField("isSecure").get(discoveryEnabledNIWSServerList);
            String targetRegion = (String) getField("targetRegion").get(discoveryEnabledNIWSServerList);
            boolean shouldUseOverridePort = (boolean) getField("shouldUseOverridePort").get(discoveryEnabledNIWSServerList);
            int overridePort = (int) getField("overridePort").get(discoveryEnabledNIWSServerList);
            boolean shouldUseIpAddr = (boolean) getField("shouldUseIpAddr").get(discoveryEnabledNIWSServerList);
            boolean prioritizeVipAddressBasedServers = (boolean) getField("prioritizeVipAddressBasedServers").get(discoveryEnabledNIWSServerList);

            if (vipServerList != null) {
                // Example: "a,b" is queried as "a" and then "b", and matches from both go into the
                // same serverList.
                for (String vipAddress : vipServerList.split(",")) {
                    // if targetRegion is null, it will be interpreted as the same region of client
                    List<InstanceInfo> listOfInstanceInfo = eurekaClient.getInstancesByVipAddress(vipAddress, isSecure, targetRegion);
                    for (InstanceInfo ii : listOfInstanceInfo) {
                        if (ii.getStatus().equals(InstanceInfo.InstanceStatus.UP)) {

                            // The instance is copied and rebuilt with overridePort as its secure
                            // port when isSecure is true, and as its plain port otherwise.
                            if (shouldUseOverridePort) {
                                InstanceInfo copy = new InstanceInfo(ii);
                                if (isSecure) {
                                    ii = new InstanceInfo.Builder(copy).setSecurePort(overridePort).build();
                                } else {
                                    ii = new InstanceInfo.Builder(copy).setPort(overridePort).build();
                                }
                            }

                            DiscoveryEnabledServer des = new DiscoveryEnabledServer(ii, isSecure, shouldUseIpAddr);
                            des.setZone(DiscoveryClient.getZone(ii));
                            serverList.add(des);
                        }
                    }
                    // Example: if "a" yields no UP servers and "b" yields two, the loop stops
                    // after "b" and any later address is skipped.
                    if (serverList.size() > 0 && prioritizeVipAddressBasedServers) {
                        break; // if the current vipAddress has servers, we dont use subsequent vipAddress based servers
                    }
                }
            }
            // The first call for a client name always logs. Later calls log about one time in ten.
            if (null == hasLoggedMap.get(clientName)) {
                LOGGER.warn("Multi Eureka, " + clientName + " origin Server List " + result + ",Additional Server List " + serverList);
                hasLoggedMap.put(clientName, true);
            } else {
                if (random.nextInt(10) == 0) {
                    LOGGER.warn("Multi Eureka, " + clientName + " origin Server List " + result + ",Additional Server List " + serverList);
                }
            }
            ((List<DiscoveryEnabledServer>) result).addAll(serverList);
        } catch (Throwable t) {
            LOGGER.error("Multi Eureka, Find more server list error ！", t);
        }
    }

    /**
     * Returns the accessible declared field of DiscoveryEnabledNIWSServerList, caching it by name.
     * It returns null if the field does not exist, and the caller's .get then throws into after's
     * catch.
     */
    private Field getField(String fieldName) {
        Field field = fieldsMap.get(fieldName);
        if (null != field) {
            return field;
        }
        try {
            field = DiscoveryEnabledNIWSServerList.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            fieldsMap.put(fieldName, field);
            return field;
        } catch (Throwable t) {
            LOGGER.error("Multi Eureka, Get Field from DiscoveryEnabledNIWSServerList Fail! ", t);
        }
        return null;
    }
}
