/*
 * Supplies the request- and response-side hooks of BaseStemmingInterceptor for an intercepted
 * Spring handler call whose first argument is the servlet request and whose second may be the
 * servlet response. The transaction type is the handler-mapping pattern that Spring stores as a
 * request attribute, so concrete URLs matching one pattern share one type. The HTTP method comes
 * straight from the request, and a response header is written only when it is not already present.
 */
package com.navercorp.pinpoint.plugin.spring.beans.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.BaseStemmingInterceptor;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.IRestIngressStemmingInterceptor;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BusinessTypeExtractorInterceptor extends BaseStemmingInterceptor implements IRestIngressStemmingInterceptor {

    private PLogger logger = PLoggerFactory.getLogger(this.getClass());

    public BusinessTypeExtractorInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        super(traceContext, descriptor);
    }

    @Override
    public String getTechBasedTxType(Object target, Object[] args) {
        logger.debug("@!@!@!@!@!@!@!@!@!@!@!@!@!@!@!@!@!  APM - BusinessTypeExtractorInterceptor - getTechBasedTxType: Check in TEch");
        HttpServletRequest request = getRequestObject(args);
        if(request == null)
            return null;
        // The attribute holds the matched pattern, such as "/users/{id}" rather than "/users/42";
        // when the attribute is unset, null is returned.
        return (String) request.getAttribute("org.springframework.web.servlet.HandlerMapping.bestMatchingPattern");
    }

    @Override
    public String getHttpMethodFromRequest(Object target, Object[] args) {
        HttpServletRequest request = getRequestObject(args);
        if(request == null)
            return null;
        return request.getMethod();
    }

    @Override
    protected void setHeaderInResponse(Object target, Object[] args, String name, String value) {
        // Without a second argument, or when it is not a servlet response, nothing is written.
        if(args.length >= 2){
            if(args[1] instanceof HttpServletResponse) {
                HttpServletResponse response = (HttpServletResponse) args[1];
                // An existing header is left alone, so a repeated call adds no duplicate value.
                if(!response.containsHeader(name)) {
                    response.addHeader(name, value);
                }
            }
        }
    }

    private HttpServletRequest getRequestObject(Object[] args) {
        // The request is assumed to be the first argument; a null first argument comes back as
        // null, and both callers then return null.
        return (HttpServletRequest) args[0];
    }
}
