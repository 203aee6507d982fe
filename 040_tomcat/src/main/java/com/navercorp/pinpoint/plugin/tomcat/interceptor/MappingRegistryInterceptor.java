/*
 * After a Tomcat method whose only argument is a StandardContext returns, reads that context's
 * path and servlet URL patterns and registers each joined pattern in the trace context's mapping
 * registry. Calls with any other argument shape leave the registry untouched, and nothing happens
 * before the call.
 */
package com.navercorp.pinpoint.plugin.tomcat.interceptor;

import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.transaction.IMappingRegistry;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.transaction.RequestMappingInfo;

import org.apache.catalina.core.StandardContext;

public class MappingRegistryInterceptor implements AroundInterceptor {

    private TraceContext traceContext;

    public MappingRegistryInterceptor(TraceContext traceContext) {
        this.traceContext = traceContext;
    }

    @Override
    public void before(Object target, Object[] args) {
        // do nothing
    }

    /**
     * Registers the servlet mappings of the given context, prefixed with its context path, in the mapping registry.
     */
    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        IMappingRegistry mappingRegistry = traceContext.getMappingRegistry();
        // The single-argument and type check guard the cast below, so the registry stays unchanged
        // for other argument shapes.
        if (args.length == 1 && args[0] instanceof StandardContext) {
            StandardContext standardContext = (StandardContext) args[0];
            String contextPath = standardContext.getServletContext().getContextPath();
            String[] mappings = standardContext.findServletMappings();
            for (String mapping : mappings) {
                mappingRegistry.register(new RequestMappingInfo(contextPath + mapping, new String[] { "ALL" }), 2);
            }
        }
    }
}
