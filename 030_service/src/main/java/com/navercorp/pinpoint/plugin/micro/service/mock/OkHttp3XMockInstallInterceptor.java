package com.navercorp.pinpoint.plugin.micro.service.mock;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import okhttp3.OkHttpClient;

/**
 * After a new OkHttp 3 client builder is made (OkHttpClient.Builder()), adds an OkHttp3XMockInterceptor to its
 * application interceptors, so every client built from it answers requests by the mock rules.
 */
public class OkHttp3XMockInstallInterceptor implements AroundInterceptor {

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        ((OkHttpClient.Builder) target).interceptors().add(new OkHttp3XMockInterceptor());
    }
}
