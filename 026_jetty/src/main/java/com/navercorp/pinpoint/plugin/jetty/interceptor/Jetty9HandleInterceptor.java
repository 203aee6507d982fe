/*
 * Supplies the response status for request handling, read only from the target's
 * ResponseStatusAccessor; 0 is returned when the target does not implement it.
 */
package com.navercorp.pinpoint.plugin.jetty.interceptor;

import com.navercorp.pinpoint.bootstrap.config.Filter;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;

public class Jetty9HandleInterceptor extends AbstractHandleInterceptor {

    public Jetty9HandleInterceptor(TraceContext traceContext, MethodDescriptor descriptor,
            Filter<String> excludeFilter) {
        super(traceContext, descriptor, excludeFilter);
    }

    @Override
    public int getStatus(Object target) {  
        return JettyInterceptorUtils.getStatus(target);
    }

}
