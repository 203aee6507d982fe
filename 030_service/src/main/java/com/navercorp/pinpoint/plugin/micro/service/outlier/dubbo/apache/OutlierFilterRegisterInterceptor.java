package com.navercorp.pinpoint.plugin.micro.service.outlier.dubbo.apache;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;

import java.lang.reflect.Field;
import java.util.List;

/**
 * After a Dubbo 2.7 filter lookup for consumer references (ExtensionLoader.getActivateExtension(URL, "reference.filter",
 * group)), adds an OutlierMetricsFilter to the returned filters, so each call to a provider feeds its outlier statistics.
 * Dubbo 3's ClusterFilter lists are left alone: the filter is no ClusterFilter.
 */
public class OutlierFilterRegisterInterceptor implements AroundInterceptor {

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if ("reference.filter".equals(args[1]) && result instanceof List && !isClusterFilterLoader(target)) {
            ((List<Object>) result).add(new OutlierMetricsFilter());
        }
    }

    private static boolean isClusterFilterLoader(Object loader) {
        Field type = ClassLoadUtils.getField(loader.getClass(), "type");
        return type != null && "org.apache.dubbo.rpc.cluster.filter.ClusterFilter".equals(((Class) ClassLoadUtils.getField(type, loader)).getName());
    }
}
