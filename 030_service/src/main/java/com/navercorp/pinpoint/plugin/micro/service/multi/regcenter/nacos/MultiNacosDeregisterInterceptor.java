/*
 * After a service deregisters from its main registry, also removes the same host and port from the
 * additional Nacos server. It reuses the naming service, service id, group and cluster name that
 * the register interceptor stored in the shared NACOS_MULTI map. That interceptor must therefore
 * have run first in this process; otherwise namingService is null, the call throws, and the catch
 * only logs it.
 */
package com.navercorp.pinpoint.plugin.micro.service.multi.regcenter.nacos;

import com.alibaba.nacos.api.naming.NamingService;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import org.springframework.cloud.client.serviceregistry.Registration;

public class MultiNacosDeregisterInterceptor implements AroundInterceptor {
    private static final PLogger LOGGER = PLoggerFactory.getLogger(MultiNacosDeregisterInterceptor.class);

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        try {
            // 0. check if to degrade
            if (DegradeCenter.degradeMultiRegCenter()) return;
            // 1. check register and subscribe
            String subscribeOnly = MicroServiceConfig.getAdditionalNacosProperties().get("subscribeOnly");
            // Subscribe-only mode never registered on the additional server, so there is nothing
            // to remove.
            if ("true".equalsIgnoreCase(subscribeOnly)) return;

            // 2. get args
            Registration registration = (Registration) args[0];

            // 3. get field
            NamingService namingService = (NamingService) MicroServiceUtil.NACOS_MULTI.get("namingService");
            String serviceId = (String) MicroServiceUtil.NACOS_MULTI.get("serviceId");
            String group = (String) MicroServiceUtil.NACOS_MULTI.get("group");
            String clusterName = (String) MicroServiceUtil.NACOS_MULTI.get("clusterName");

            // 4. deregister
            if (MultiNacosRegisterInterceptor.CAN_NOT_GET_FIELD.equalsIgnoreCase(group)) {
                namingService.deregisterInstance(serviceId, registration.getHost(), registration.getPort(), clusterName);
            } else {
                namingService.deregisterInstance(serviceId, group, registration.getHost(), registration.getPort(), clusterName);
            }

            LOGGER.warn("Multi Nacos, Deregister Success,{},{}:{}",
                    new Object[]{serviceId, registration.getHost(), registration.getPort()});
        } catch (Throwable t) {
            LOGGER.error("Multi Nacos, Deregister Fail,", t);
        }
    }
}
