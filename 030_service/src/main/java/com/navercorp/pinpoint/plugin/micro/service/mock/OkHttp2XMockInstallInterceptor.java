package com.navercorp.pinpoint.plugin.micro.service.mock;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.squareup.okhttp.OkHttpClient;

/**
 * After a new OkHttp 2 client is made (OkHttpClient()), adds an OkHttp2XMockInterceptor to its application
 * interceptors (copies made with clone() keep it), so its requests are answered by the mock rules.
 */
public class OkHttp2XMockInstallInterceptor implements AroundInterceptor {

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        ((OkHttpClient) target).interceptors().add(new OkHttp2XMockInterceptor());
    }
}
