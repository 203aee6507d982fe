/*
 * Before-hook that adds this application's id under "mse.project.name" to the parameter map passed
 * as the first argument, when metadata reporting is enabled. This lets the id travel with the
 * parameters this side publishes; the after-hook does nothing.
 */
package com.navercorp.pinpoint.plugin.micro.service.metadata.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceCommonUtil;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;

import java.util.Map;

/**
 * 给发起调用者设置appid到上下文参数
 */
public class ApacheDubboAppendRuntimeParametersInterceptor implements AroundInterceptor {

    @Override
    public void before(Object target, Object[] args) {

        if (!MicroServiceConfig.isMetadataReportEnable()) {
            return;
        }

        //appendRuntimeParameters
        Map<String, String> parameters = (Map<String, String>) args[0];
        // Overwrites any existing value for the key.
        parameters.put("mse.project.name", MicroServiceCommonUtil.getAppId());

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

    }
}
