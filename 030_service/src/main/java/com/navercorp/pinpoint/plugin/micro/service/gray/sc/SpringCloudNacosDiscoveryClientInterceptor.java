/*
 * After the intercepted call returns a NacosDiscoveryClient, queries it for each service name in
 * MicroServiceUtil.scServiceNames. Every instance's app id metadata is registered as a subscribed
 * app id and as a known canary app id.
 */
package com.navercorp.pinpoint.plugin.micro.service.gray.sc;

import com.alibaba.cloud.nacos.discovery.NacosDiscoveryClient;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryConstants;
import com.navercorp.pinpoint.bootstrap.microservice.common.CommonConstants;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.StringUtils;

import java.util.List;

import org.springframework.cloud.client.ServiceInstance;

public class SpringCloudNacosDiscoveryClientInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public void before(Object target, Object[] args) {

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

        // With no service names recorded, nothing is queried.
        if (!MicroServiceUtil.scServiceNames.isEmpty()) {
            for (String serviceName : MicroServiceUtil.scServiceNames) {
                try {
                    // result is cast to NacosDiscoveryClient, so this interceptor must sit on a
                    // method that returns one. A failure for one service name is caught per
                    // iteration, so the remaining names are still processed.
                    List<ServiceInstance> serviceInstanceList = ((NacosDiscoveryClient)result).getInstances(serviceName);
                    if (serviceInstanceList != null && !serviceInstanceList.isEmpty()) {
                        for (ServiceInstance serviceInstance : serviceInstanceList) {
                            String appId = serviceInstance.getMetadata().get("__micro.service.app.id__");
                            // Instances without an app id in their metadata are skipped.
                            if (!StringUtils.isEmpty(appId)) {
                                CommonConstants.addSubscribeAppId(appId);
                                CanaryConstants.putAppId(appId);
                            }
                        }
                    }
                } catch (Throwable e) {
                    LOGGER.error("Nacos DiscoveryClient get " + serviceName + " ServiceInstance error: " + e.getMessage());
                }
            }
        }
    }
}
