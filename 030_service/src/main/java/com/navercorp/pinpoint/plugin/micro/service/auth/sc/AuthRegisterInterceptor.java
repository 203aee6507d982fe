package com.navercorp.pinpoint.plugin.micro.service.auth.sc;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;

import java.util.List;

/**
 * Before a Spring MVC handler mapping extends its interceptor list (AbstractHandlerMapping.extendInterceptors), adds
 * an AuthHandlerInterceptor to it, so every request of the mapping is checked against the service-auth rule.
 */
public class AuthRegisterInterceptor implements AroundInterceptor {

    @Override
    public void before(Object target, Object[] args) {
        ((List<Object>) args[0]).add(new AuthHandlerInterceptor());
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
    }
}
