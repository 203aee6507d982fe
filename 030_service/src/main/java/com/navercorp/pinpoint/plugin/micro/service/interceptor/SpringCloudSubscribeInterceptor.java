/*
 * An around interceptor with empty before and after hooks; the metadata reporter it creates is
 * never used.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.plugin.micro.service.metadata.MicroServiceMetadataReporter;

public class SpringCloudSubscribeInterceptor implements AroundInterceptor {

    private MicroServiceMetadataReporter microServiceMetadataReporter = new MicroServiceMetadataReporter();

    @Override
    public void before(Object target, Object[] args) {

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
    }
}
