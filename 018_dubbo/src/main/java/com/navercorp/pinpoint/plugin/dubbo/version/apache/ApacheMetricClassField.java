/*
 * Builds metric names from an Apache Dubbo invoker's fully qualified interface name and a method
 * name joined by ':'.
 */
package com.navercorp.pinpoint.plugin.dubbo.version.apache;

import com.navercorp.pinpoint.plugin.dubbo.version.MetricClassField;

import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;

public class ApacheMetricClassField implements MetricClassField {

    private static final ApacheMetricClassField INSTANCE = new ApacheMetricClassField();

    public static ApacheMetricClassField getINSTANCE() {
        return INSTANCE;
    }

    private ApacheMetricClassField() {
    }

    @Override
    public String getClassName(Object target) {
        // The cast is unchecked, so a non-Invoker target throws ClassCastException.
        return ((Invoker<?>) target).getInterface().getName();
    }

    @Override
    public String getMethodName(Object invocation) {
        return ((Invocation) invocation).getMethodName();
    }

    @Override
    public String getMetricName(Object target, String method) {
        // For example, com.foo.DemoService with method sayHello gives
        // "com.foo.DemoService:sayHello".
        return getClassName(target) + ":" + method;
    }

}
