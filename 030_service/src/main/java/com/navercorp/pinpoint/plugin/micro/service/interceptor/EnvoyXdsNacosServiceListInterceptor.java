/*
 * Fills an empty Nacos server list from service-mesh endpoints. After NacosServerList returns its
 * servers, and only when Envoy xDS support is enabled and the list is empty, it reads the list's
 * private serviceId. It then asks XdsServiceHelper for that service's endpoints and appends each
 * one, converted to a NacosServer, to the returned list itself. A non-empty result is left
 * untouched, and any failure is logged without changing the result.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.alibaba.cloud.nacos.ribbon.NacosServer;
import com.alibaba.cloud.nacos.ribbon.NacosServerList;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.xds.Endpoint;
import com.navercorp.pinpoint.bootstrap.microservice.xds.XdsServiceHelper;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnvoyXdsNacosServiceListInterceptor implements AroundInterceptor {
    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    @Override
    public void before(Object target, Object[] args) {

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if (!MicroServiceConfig.isEnvoyXdsEnable()) {
            logger.debug("MicroService plugin envoy xds is unable.");
            return;
        }

        try {
            // The result is changed in place rather than replaced, so the caller sees the added
            // servers; a null or unmodifiable list makes this throw, which the catch below logs.
            List<NacosServer> servers = (List) result;
            if (servers.isEmpty()) {
                NacosServerList serverList = (NacosServerList) target;
                // serviceId is private, so it is read by reflection on NacosServerList itself.
                Field f = NacosServerList.class.getDeclaredField("serviceId");
                f.setAccessible(true);
                String serviceId = (String) f.get(serverList);

                List<Endpoint> endpoints = XdsServiceHelper.getEndpoints(serviceId);
                // A null endpoint list is logged as size 0 and adds nothing.
                logger.warn("Get endpoints from isito. serviceId:{},endpoint size:{}", serviceId, (endpoints != null ? endpoints.size() : 0));

                if (endpoints != null && !endpoints.isEmpty()) {
                    for (Endpoint endpoint : endpoints) {
                        servers.add(transform(endpoint));
                    }
                }
            }

        } catch (Throwable e) {
            logger.error("Fetch service from istio failed", e);
        }
    }

    /**
     * Builds a Nacos Instance from the endpoint's host, service name, port and weight, marked with
     * metadata service-mesh=true.
     */
    private NacosServer transform(Endpoint endpoint) {
        Instance instance = new Instance();
        instance.setIp(endpoint.getHost());
        instance.setServiceName(endpoint.getServiceName());
        instance.setPort(endpoint.getPort());
        instance.setWeight(endpoint.getWeight());
        Map<String, String> metaData = new HashMap<>();
        metaData.put("service-mesh", "true");
        instance.setMetadata(metaData);

        return new NacosServer(instance);
    }
}
