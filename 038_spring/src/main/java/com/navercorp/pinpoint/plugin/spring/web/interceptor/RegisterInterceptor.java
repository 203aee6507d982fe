package com.navercorp.pinpoint.plugin.spring.web.interceptor;

import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.transaction.IMappingRegistry;
import com.navercorp.pinpoint.bootstrap.context.transaction.IRequestMappingInfo;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;

import java.util.HashSet;
import java.util.Set;

import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

public class RegisterInterceptor implements AroundInterceptor {

    private final TraceContext traceContext;

    public RegisterInterceptor(TraceContext traceContext) {
        this.traceContext = traceContext;
    }

    @Override
    public void before(Object target, Object[] args) {
        // The registry is looked up on every call rather than cached in a field.
        IMappingRegistry registry = traceContext.getMappingRegistry();
        if(args[0] instanceof RequestMappingInfo) {
            // When the mapping has no patterns, the converter returns null and that null is passed
            // to register.
            registry.register(createRequestMappingInfo((RequestMappingInfo)args[0]), 1);
        } else if(args[0] instanceof String) {
            if("/**".equals(args[0]))
                return; // the catch-all pattern is not registered

            registry.register(createRequestMappingInfo((String)args[0]), 1);
        }
    }

    /**
     * Registration already happened in before, so it takes place even when the intercepted call
     * throws.
     */
    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

    }

    private IRequestMappingInfo createRequestMappingInfo(String url) {
        // A URL given without methods gets the single entry "ALL" as its method set.
        return new com.navercorp.pinpoint.bootstrap.transaction.RequestMappingInfo(url, new String[]{"ALL"});
    }

    private IRequestMappingInfo createRequestMappingInfo(RequestMappingInfo springRequestMappingInfo) {
        // Without path patterns (the PathPatternParser of Spring 5.3+) the parsed patterns are read instead.
        Set<String> patterns = springRequestMappingInfo.getPatternsCondition() != null
                ? springRequestMappingInfo.getPatternsCondition().getPatterns() : springRequestMappingInfo.getPatternValues();
        // A mapping declared without methods yields an empty set here, which convert keeps empty.
        Set<RequestMethod> methods = springRequestMappingInfo.getMethodsCondition().getMethods();
        // Only the first pattern from the set's iterator is registered. For example, with {"/a",
        // "/b"} just one is kept, and which one depends on the set's iteration order.
        if(patterns != null && patterns.size() > 0)
            return new com.navercorp.pinpoint.bootstrap.transaction.RequestMappingInfo(patterns.iterator().next(), convert(methods));
        else 
            return null;
    }

    private Set<String> convert(Set<RequestMethod> methods) {
        // Enum names go into a HashSet; for example {GET, POST} becomes {"GET", "POST"}, and a
        // null input gives an empty set.
        Set<String> result = new HashSet<>();
        if(methods != null) {
            for (RequestMethod requestMethod : methods) {
                result.add(requestMethod.name());
            }
        }
        return result;
    }
}
