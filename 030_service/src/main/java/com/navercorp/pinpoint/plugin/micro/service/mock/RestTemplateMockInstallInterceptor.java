package com.navercorp.pinpoint.plugin.micro.service.mock;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.support.InterceptingHttpAccessor;

import java.util.List;

/**
 * Before a RestTemplate picks its request factory (InterceptingHttpAccessor.getRequestFactory), puts a
 * RestTemplateMockInterceptor first in its interceptor list, once, so requests are answered by the mock rules
 * before any other interceptor (a load balancer one resolves the service name) sees them.
 */
public class RestTemplateMockInstallInterceptor implements AroundInterceptor {

    @Override
    public void before(Object target, Object[] args) {
        List<ClientHttpRequestInterceptor> interceptors = ((InterceptingHttpAccessor) target).getInterceptors();
        for (ClientHttpRequestInterceptor interceptor : interceptors) {
            if (interceptor instanceof RestTemplateMockInterceptor) {
                return;
            }
        }
        interceptors.add(0, new RestTemplateMockInterceptor());
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
    }
}
