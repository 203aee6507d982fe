package com.navercorp.pinpoint.plugin.micro.service.shutdown;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;

import java.util.List;

/**
 * Before a Spring MVC handler mapping extends its interceptor list (AbstractHandlerMapping.extendInterceptors), adds
 * a GracefulShutDownHandlerInterceptor to it, so every request of the mapping is counted and answered with the
 * shutdown headers while this node goes offline.
 */
public class GracefulShutDownRegisterInterceptor implements AroundInterceptor {

    @Override
    public void before(Object target, Object[] args) {
        ((List<Object>) args[0]).add(new GracefulShutDownHandlerInterceptor());
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
    }
}
