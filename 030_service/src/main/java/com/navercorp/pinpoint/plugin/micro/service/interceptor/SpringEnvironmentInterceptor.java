/*
 * After a Spring Environment is handed over, copies two comma-separated properties from it into
 * static lists on MicroServiceConfig for other code to read.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.StringUtils;

import java.util.Arrays;

import org.springframework.core.env.Environment;

public class SpringEnvironmentInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public void before(Object target, Object[] args) {

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // Precondition: the first argument is the Environment; the properties are read after the
        // intercepted call has completed.
        Environment environment = (Environment) args[0];

        // 扩展头解析
        String transHeader = environment.getProperty("alicloud.service.header");
        if (!StringUtils.isEmptyOrNull(transHeader)) {

            // split does not trim, so "a, b" gives "a" and " b". A missing or empty property
            // leaves the previous list untouched.
            MicroServiceConfig.TRANS_HEADERS = Arrays.asList(transHeader.split(","));
        }

        // 订阅服务解析
        String subServices = environment.getProperty("mse.sc.subscribe.services");
        if (!StringUtils.isEmptyOrNull(subServices)) {
            MicroServiceConfig.SC_SUB_SERVICES = Arrays.asList(subServices.split(","));
        }
    }

}
