/*
 * Records the port passed to the intercepted call so that TomcatWebServerInterceptor can read it
 * later through MicroServiceCommonUtil.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceCommonUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

public class WebServerPropertiesInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public void before(Object target, Object[] args) {
        // Precondition: the first argument is an Integer port; a null is stored as is, and
        // TomcatWebServerInterceptor then falls back to getPort.
        Integer port = (Integer) args[0];
        MicroServiceCommonUtil.setWebServerPort(port);

        LOGGER.warn("web server port: " + port);
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

    }
}
