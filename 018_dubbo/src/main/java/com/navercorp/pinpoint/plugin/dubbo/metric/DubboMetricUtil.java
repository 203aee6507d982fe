/*
 * Derives metric naming parts from Dubbo objects: target is cast to Invoker and arg0 to
 * Invocation. Any other type throws ClassCastException.
 */
package com.navercorp.pinpoint.plugin.dubbo.metric;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;

public class DubboMetricUtil {

    public static String getClassName(Object target) {
        final Invoker invoker = (Invoker) target;
        return invoker.getInterface().getName();
    }

    public static String getMethodName(Object arg0) {
        final Invocation invocation = (Invocation) arg0;
        return invocation.getMethodName();
    }

    /**
     * Joins the interface name and the method with a colon, for example
     * "com.example.FooService:sayHello".
     */
    public static String getMetricName(Object target, String method) {
        return getClassName(target) + ":" + method;
    }

}
