package com.navercorp.pinpoint.plugin.jetty.interceptor;

import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.interceptor.annotation.IgnoreMethod;
import com.navercorp.pinpoint.bootstrap.transaction.RequestMappingInfo;

import org.eclipse.jetty.http.pathmap.PathSpec;

public class MappingRegistryInterceptor implements AroundInterceptor {

    TraceContext traceContext;

    public MappingRegistryInterceptor(TraceContext traceContext) {
        this.traceContext = traceContext;
    }

    @IgnoreMethod
    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // The result is expected to be a Boolean. A mapping is registered only when the call
        // returned true and the first argument is a PathSpec.
        if (Boolean.TRUE.equals(result) && args[0] instanceof PathSpec) {
            PathSpec pathSpec = (PathSpec)args[0];
            // The declaration is registered for all HTTP methods.
            traceContext.getMappingRegistry().register(new RequestMappingInfo(pathSpec.getDeclaration(), new String[]{"ALL"}), 2);
        }
    }

}
