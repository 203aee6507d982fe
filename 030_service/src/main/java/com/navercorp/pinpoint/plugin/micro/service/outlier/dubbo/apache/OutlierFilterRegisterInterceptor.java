package com.navercorp.pinpoint.plugin.micro.service.outlier.dubbo.apache;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;

import java.util.List;

/**
 * After a Dubbo 2.7 filter lookup for consumer references (ExtensionLoader.getActivateExtension(URL, "reference.filter",
 * group)), adds an OutlierMetricsFilter to the returned filters, so each call to a provider feeds its outlier statistics.
 */
public class OutlierFilterRegisterInterceptor implements AroundInterceptor {

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if ("reference.filter".equals(args[1]) && result instanceof List) {
            ((List<Object>) result).add(new OutlierMetricsFilter());
        }
    }
}
