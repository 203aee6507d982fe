/*
 * Around interceptor that leaves the call unchanged: before only tests the mock-enable flag and
 * takes no action on either outcome, and after is empty.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

public class ApacheHttpClient3XInterceptor implements AroundInterceptor {

    private final PLogger          LOGGER          = PLoggerFactory.getLogger(this.getClass());

    /**
     * Takes no arguments and sets up no state.
     */
    public ApacheHttpClient3XInterceptor() {

    }

    @Override
    public void before(Object target, Object[] args) {
        if (MicroServiceConfig.isMockEnable()) {

        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

    }

}
