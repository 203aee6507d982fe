/*
 * After the Nacos ribbon server list computes its servers, appends the healthy instances of the
 * same service found on the additional Nacos server, so the load balancer sees both. It reads the
 * service id from the target through a reflected field. Instances are converted with the target's
 * own private instancesToServerList method, and both reflective handles are cached in the shared
 * NACOS_MULTI map. The naming service and group come from that map as stored by the register
 * interceptor, which therefore must have run first.
 */
package com.navercorp.pinpoint.plugin.micro.service.multi.regcenter.nacos;

import com.alibaba.cloud.nacos.ribbon.NacosServerList;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class NacosServerListInterceptor implements AroundInterceptor {
    private static final PLogger LOGGER = PLoggerFactory.getLogger(NacosServerListInterceptor.class);
    /**
     * Records service ids whose lists were already logged, so the first lookup for each service
     * always logs.
     */
    private static ConcurrentHashMap<String, Boolean> hasLoggedMap = new ConcurrentHashMap<>();
    private static Random random = new Random();

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        try {
            // 0. check if to degrade
            if (DegradeCenter.degradeMultiRegCenter()) return;
            // 1. check subscribe flag
            String registerOnly = MicroServiceConfig.getAdditionalNacosProperties().get("registerOnly");
            // Register-only mode returns the original list unchanged.
            if ("true".equalsIgnoreCase(registerOnly)) return;

            // 2. get field
            if (MicroServiceUtil.NACOS_MULTI.get("serviceIdField") == null) {
                Field serviceIdField = NacosServerList.class.getDeclaredField("serviceId");
                serviceIdField.setAccessible(true);

                MicroServiceUtil.NACOS_MULTI.put("serviceIdField", serviceIdField);
            }

            Field serviceIdField = (Field) MicroServiceUtil.NACOS_MULTI.get("serviceIdField");
            String serviceId = (String) serviceIdField.get(target);

            // 3. get server list from nacos server
            NamingService namingService = (NamingService) MicroServiceUtil.NACOS_MULTI.get("namingService");
            String group = (String) MicroServiceUtil.NACOS_MULTI.get("group");

            List<Instance> instances;
            if (MultiNacosRegisterInterceptor.CAN_NOT_GET_FIELD.equalsIgnoreCase(group)) {
                // The true argument asks Nacos for healthy instances only; the sentinel group
                // selects the overload without a group.
                instances = namingService.selectInstances(serviceId, true);
            } else {
                instances = namingService.selectInstances(serviceId, group, true);
            }

            // 4. convert to nacos server
            if (null == MicroServiceUtil.NACOS_MULTI.get("instancesToServerListMethod")) {
                Method instancesToServerListMethod = target.getClass().getDeclaredMethod("instancesToServerList", List.class);
                instancesToServerListMethod.setAccessible(true);

                MicroServiceUtil.NACOS_MULTI.put("instancesToServerListMethod", instancesToServerListMethod);
            }
            Method instancesToServerListMethod = (Method) MicroServiceUtil.NACOS_MULTI.get("instancesToServerListMethod");
            // The converted list is later appended in place to the returned list, with no
            // duplicate check, so an instance present on both servers appears twice.
            List additionalServers = (List) instancesToServerListMethod.invoke(target, instances);

            // 5. append additional server list to the origin server list
            if ((null) == hasLoggedMap.get(serviceId)) {
                LOGGER.warn("Multi Nacos, " + serviceId + " origin Server List " + result + ",Additional Server List " + additionalServers);
                hasLoggedMap.put(serviceId, true);
            } else {
                // After the first log, each lookup logs with a one-in-ten chance (nextInt(10)
                // yields 0 to 9), which limits log volume on frequent refreshes.
                if (random.nextInt(10) == 0) {
                    LOGGER.warn("Multi Nacos, " + serviceId + " origin Server List " + result + ",Additional Server List " + additionalServers);
                }
            }
            ((List) result).addAll(additionalServers);
        } catch (Throwable t) {
            // A failure before the append leaves the returned list exactly as the original method
            // built it.
            LOGGER.error("Multi Nacos, Get Additional Server List Fail,", t);
        }
    }
}
