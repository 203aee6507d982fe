/*
 * Adds authentication filters to the filter list returned by the hooked call. When the second
 * argument is "reference.filter", an AuthConsumerFilter is appended. When it is "service.filter",
 * an AuthProviderFilter is placed first. All work happens in after on the result list. Every error
 * is swallowed, so the hooked call returns its result whether or not a filter was added.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.auth.dubbo.alibaba.AuthConsumerFilter;
import com.navercorp.pinpoint.plugin.micro.service.auth.dubbo.alibaba.AuthProviderFilter;

import java.util.List;

public class AlibabaDubboFilterInterceptor implements AroundInterceptor {
    private final String REFERENCE_FILTER = "reference.filter";
    private final String SERVICE_FILTER = "service.filter";

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    public AlibabaDubboFilterInterceptor() {
    }

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // The second argument is the lookup key. A null key makes the equals calls below throw,
        // which the outer catch swallows, so no filter is added.
        String key = (String)args[1];

        try {
            if(key.equals(REFERENCE_FILTER)) {
                ((List)result).add(new AuthConsumerFilter());
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("add AuthConsumerFilter to reference filters");
                }
            } else if (key.equals(SERVICE_FILTER)) {
                final AuthProviderFilter authProviderFilter = new AuthProviderFilter();
                // Index 0 puts the provider filter ahead of all others. If the positional insert
                // throws, the filter is appended at the end instead, but only when the list does
                // not already hold this instance.
                try {
                    ((List)result).add(0, authProviderFilter);
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("add AuthProviderFilter to service filters");
                    }
                } catch (Exception e) {
                    if(!((List)result).contains(authProviderFilter)) {
                        ((List)result).add(authProviderFilter);
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("add AuthProviderFilter to service filters");
                        }
                    }
                }
            }
        } catch (Throwable throwable1) {
        }

    }
}
