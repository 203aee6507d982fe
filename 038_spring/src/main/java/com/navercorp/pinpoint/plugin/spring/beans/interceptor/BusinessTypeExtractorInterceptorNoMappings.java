/*
 * Overrides only the transaction-type hook, looking at the handler in the third argument. For a
 * Zuul controller, every request gets the fixed type "@@ZUUL@@" and the request is not read. For
 * any other handler, the matched handler-mapping pattern from the request is used, as in the
 * parent class.
 */
package com.navercorp.pinpoint.plugin.spring.beans.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;

import javax.servlet.http.HttpServletRequest;

public class BusinessTypeExtractorInterceptorNoMappings extends BusinessTypeExtractorInterceptor {

    private PLogger logger = PLoggerFactory.getLogger(this.getClass());

    public BusinessTypeExtractorInterceptorNoMappings(TraceContext traceContext, MethodDescriptor descriptor) {
        super(traceContext, descriptor);
    }

    @Override
    public String getTechBasedTxType(Object target, Object[] args) {

        // The handler class is compared by its name string, so the check needs no Zuul classes on
        // the classpath.
        if(!args[2].getClass().getName().equals("org.springframework.cloud.netflix.zuul.web.ZuulController"))
        {
            HttpServletRequest request = (HttpServletRequest) args[0];
                    if(request == null)
                        return null;
                    return (String) request.getAttribute("org.springframework.web.servlet.HandlerMapping.bestMatchingPattern");
        }

        // All requests routed through the Zuul controller share this one type, whatever their URL.
        return "@@ZUUL@@";

    }
}
