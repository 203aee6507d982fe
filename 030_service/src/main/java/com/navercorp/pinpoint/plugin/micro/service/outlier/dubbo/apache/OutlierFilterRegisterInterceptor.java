package com.navercorp.pinpoint.plugin.micro.service.outlier.dubbo.apache;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;

import java.util.List;

/**
 * After a Dubbo 2.7 filter lookup for consumer references (ExtensionLoader.getActivateExtension(URL, "reference.filter",
 * group)), adds an OutlierMetricsFilter to the returned filters, so each call to a provider feeds its outlier statistics.
 * On Dubbo 3 (its ClusterFilter type is on the loader's class path) nothing is added: 033_reactive's filter counts those calls.
 */
public class OutlierFilterRegisterInterceptor implements AroundInterceptor {

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if ("reference.filter".equals(args[1]) && result instanceof List && !isDubbo3(target)) {
            ((List<Object>) result).add(new OutlierMetricsFilter());
        }
    }

    private static boolean isDubbo3(Object loader) {
        return ClassLoadUtils.loadClass(loader.getClass().getClassLoader(), "org.apache.dubbo.rpc.cluster.filter.ClusterFilter") != null;
    }
}
