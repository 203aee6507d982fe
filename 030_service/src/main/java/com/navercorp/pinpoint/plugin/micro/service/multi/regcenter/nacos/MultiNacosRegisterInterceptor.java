/*
 * Before a Nacos registry registers a service, also registers the same instance on an additional
 * Nacos server and records what later calls need. On first use it builds a NamingService from the
 * configured address, namespace and extra properties. It caches that service in the shared
 * NACOS_MULTI map, together with the service id, group and cluster name, and the deregister and
 * server-list interceptors read those entries back. The instance comes from the registry's own
 * private builder, so both servers receive identical instances. Every failure is caught and
 * logged, leaving the original registration untouched.
 */
package com.navercorp.pinpoint.plugin.micro.service.multi.regcenter.nacos;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.nacos.api.NacosFactory;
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
import java.util.Properties;

import org.springframework.cloud.client.serviceregistry.Registration;

public class MultiNacosRegisterInterceptor implements AroundInterceptor {
    private static final PLogger LOGGER = PLoggerFactory.getLogger(MultiNacosRegisterInterceptor.class);

    /**
     * Stored as the group when getGroup cannot be read; every caller checks for it to pick the
     * Nacos overloads that take no group argument.
     */
    public static final String CAN_NOT_GET_FIELD = "can't_get_field";

    @Override
    public void before(Object target, Object[] args) {
        try {
            // 0. check if to degrade
            if (DegradeCenter.degradeMultiRegCenter()) return;
            // 1. get args
            Registration registration = (Registration) args[0];

            // 2. get field
            Class nacosServiceRegistryClass = target.getClass();
            // getDeclaredField looks only at the target's own class, so a registry subclass that
            // lacks this field makes the whole step fail into the catch.
            Field nacosDiscoveryPropertiesField = nacosServiceRegistryClass.getDeclaredField("nacosDiscoveryProperties");
            nacosDiscoveryPropertiesField.setAccessible(true);

            NamingService namingService;
            // The naming service is created once per process; later registrations reuse the cached
            // one.
            if (null == MicroServiceUtil.NACOS_MULTI.get("namingService")) {
                Properties properties = new Properties();
                if (null != MicroServiceConfig.getAdditionalNacosAddress()) {
                    properties.put("serverAddr", MicroServiceConfig.getAdditionalNacosAddress());
                }
                if (null != MicroServiceConfig.getAdditionalNacosNamespace()) {
                    properties.put("namespace", MicroServiceConfig.getAdditionalNacosNamespace());
                }
                // disable endpoint and cloud namespace parsing
                properties.put("nacos.use.endpoint.parsing.rule", "false");
                properties.put("nacos.use.cloud.namespace.parsing", "false");
                properties.put("isUseCloudNamespaceParsing", "false");
                properties.put("isUseEndpointParsingRule", "false");
                properties.putAll(MicroServiceConfig.getAdditionalNacosProperties());                 // can override above options

                namingService = NacosFactory.createNamingService(properties);

                MicroServiceUtil.NACOS_MULTI.put("namingService", namingService);
            } else {
                namingService = (NamingService) MicroServiceUtil.NACOS_MULTI.get("namingService");
            }

            String serviceId = registration.getServiceId();
            MicroServiceUtil.NACOS_MULTI.put("serviceId", serviceId);

            String group;
            // The group is resolved only once; later calls reuse the stored value even if the
            // discovery properties change.
            if (null == MicroServiceUtil.NACOS_MULTI.get("group")) {
                try {
                    Method getGroupMethod = NacosDiscoveryProperties.class.getDeclaredMethod("getGroup");
                    group = (String) getGroupMethod.invoke(nacosDiscoveryPropertiesField.get(target));
                } catch (Throwable t) {
                    group = CAN_NOT_GET_FIELD;
                }

                MicroServiceUtil.NACOS_MULTI.put("group", group);
            } else {
                group = (String) MicroServiceUtil.NACOS_MULTI.get("group");
            }

            Method getClusterNameMethod = NacosDiscoveryProperties.class.getDeclaredMethod("getClusterName");
            String clusterName = (String) getClusterNameMethod.invoke(nacosDiscoveryPropertiesField.get(target));
            // Service id and cluster name are overwritten on every registration, so deregistration
            // uses the most recent values.
            MicroServiceUtil.NACOS_MULTI.put("clusterName", clusterName);

            // build the instance the same way the original registry does
            Method getNacosInstanceFromRegistrationMethod = nacosServiceRegistryClass.getDeclaredMethod("getNacosInstanceFromRegistration", Registration.class);
            getNacosInstanceFromRegistrationMethod.setAccessible(true);
            Instance instance = (Instance) getNacosInstanceFromRegistrationMethod.invoke(target, registration);

            // 1. check register and subscribe flag
            String registerOnly = MicroServiceConfig.getAdditionalNacosProperties().get("subscribeOnly");
            // The flag is checked only after all shared entries are stored, so in subscribe-only
            // mode the server-list interceptor still finds the naming service and group.
            if ("true".equalsIgnoreCase(registerOnly)) return;

            // 3. register
            if (CAN_NOT_GET_FIELD.equalsIgnoreCase(group)) {
                namingService.registerInstance(serviceId, instance);
            } else {
                namingService.registerInstance(serviceId, group, instance);
            }

            LOGGER.warn("Multi Nacos, Register Success,"
                    + " {} {} {} {}:{}",
                    new Object[]{MicroServiceConfig.getAdditionalNacosAddress(),
                    MicroServiceConfig.getAdditionalNacosNamespace(),
                    serviceId,
                    registration.getHost(),
                    registration.getPort()});
        } catch (Throwable t) {
            LOGGER.error("Multi Nacos, Register Fail,", t);
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
    }
}
