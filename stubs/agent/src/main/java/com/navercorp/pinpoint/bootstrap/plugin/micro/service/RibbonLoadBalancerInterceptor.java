/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): records a Ribbon DynamicServerListLoadBalancer (woven on
 * restOfInit) in MicroServiceUtil.springCloudLoadBalancerReferMap under its name, the service it balances.
 */
package com.navercorp.pinpoint.bootstrap.plugin.micro.service;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;

import java.lang.ref.WeakReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RibbonLoadBalancerInterceptor implements AroundInterceptor {

    private static final Logger LOGGER = Logger.getLogger(RibbonLoadBalancerInterceptor.class.getName());

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        try {
            Object name = target.getClass().getMethod("getName").invoke(target);
            if (name != null) {
                MicroServiceUtil.springCloudLoadBalancerReferMap.put(name.toString(), new WeakReference<Object>(target));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "cannot record the load balancer " + target, e);
        }
    }
}
