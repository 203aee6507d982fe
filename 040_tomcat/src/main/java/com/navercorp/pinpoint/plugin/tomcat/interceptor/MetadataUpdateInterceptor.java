/*
 * Around interceptor whose before and after callbacks take no action on the target, arguments,
 * result or throwable; it only keeps the trace context passed at construction and a logger with
 * its debug state.
 */
package com.navercorp.pinpoint.plugin.tomcat.interceptor;

import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;

public class MetadataUpdateInterceptor implements AroundInterceptor {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    /**
     * The debug level is read once per instance, so later changes to logging configuration are not
     * seen here.
     */
    private final boolean isDebug = logger.isDebugEnabled();

    private final TraceContext traceContext;


    public MetadataUpdateInterceptor(TraceContext context) {
        this.traceContext = context;
    }

    @Override
    public void before(Object target, Object[] args) {}



    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
    }
}
