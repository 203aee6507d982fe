/*
 * Before the intercepted call, reads the URL list in the third argument and records every
 * non-empty mse.appId parameter in CanaryConstants.
 */
package com.navercorp.pinpoint.plugin.micro.service.gray.dubbo.alibaba;

import com.alibaba.dubbo.common.URL;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryConstants;

import java.util.List;

import org.springframework.util.StringUtils;

public class AlibabaDubboNotifyInterceptor implements AroundInterceptor {
    @Override
    public void before(Object target, Object[] args) {
        List<URL> urls = (List<URL>) args[2];
        for (URL url : urls) {
            // Each URL is checked on its own, so one list can register several app ids.
            if (url.hasParameter("mse.appId")) {
                String appId = url.getParameter("mse.appId");
                if (!StringUtils.isEmpty(appId)) {
                    CanaryConstants.putAppId(appId);
                }
            }
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

    }
}
