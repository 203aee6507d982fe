package com.navercorp.pinpoint.plugin.arcus.interceptor;

import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.plugin.arcus.record.MemcachedMethodInfoManager;

/**
 * After a client future's get(), gives its value to the record the call that returned the future kept on it.
 */
public class FutureGetInterceptor implements AroundInterceptor {

    private final TraceContext traceContext;

    public FutureGetInterceptor(TraceContext traceContext) {
        this.traceContext = traceContext;
    }

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        MemcachedMethodInfoManager.recordByMethodMetaField(traceContext, target, result, throwable);
    }
}
