package com.navercorp.pinpoint.plugin.dubbo.version;

/**
 * Names a metric after the invoked interface and method.
 */
public interface MetricClassField {

    String getClassName(Object target);

    String getMethodName(Object invocation);

    String getMetricName(Object target, String method);
}
