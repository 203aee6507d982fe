package com.navercorp.pinpoint.plugin.micro.service.mock;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.plugin.micro.service.mock.wrappers.FeignMethodHandlerWrapper;
import feign.InvocationHandlerFactory;
import feign.Target;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Before a Feign client's invocation handler is made (InvocationHandlerFactory.Default.create(Target, Map)), wraps
 * each method handler in a FeignMethodHandlerWrapper under the target's name, so calls are answered by the mock rules.
 */
public class FeignMockInstallInterceptor implements AroundInterceptor {

    @Override
    public void before(Object target, Object[] args) {
        Target<?> feignTarget = (Target<?>) args[0];
        Map<Method, InvocationHandlerFactory.MethodHandler> dispatch = (Map<Method, InvocationHandlerFactory.MethodHandler>) args[1];
        for (Map.Entry<Method, InvocationHandlerFactory.MethodHandler> entry : dispatch.entrySet()) {
            if (!(entry.getValue() instanceof FeignMethodHandlerWrapper)) {
                entry.setValue(new FeignMethodHandlerWrapper(entry.getKey(), entry.getValue(), feignTarget.name()));
            }
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
    }
}
