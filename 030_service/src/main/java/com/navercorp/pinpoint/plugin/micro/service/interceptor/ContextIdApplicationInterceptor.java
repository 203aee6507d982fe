/*
 * Records the Spring application name once: after the intercepted call, if no project name is
 * stored yet, it reads spring.application.name from the ConfigurableApplicationContext passed as
 * args[0] and stores it, falling back to application.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceCommonUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.StringUtils;

public class ContextIdApplicationInterceptor implements AroundInterceptor {

    private final PLogger          LOGGER          = PLoggerFactory.getLogger(this.getClass());

    @Override
    public void before(Object target, Object[] args) {

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // Only the first context to get here sets the name; later contexts leave the stored value
        // unchanged.
        if (StringUtils.isEmpty(MicroServiceCommonUtil.getSpringProjectName())) {
            ConfigurableApplicationContext applicationContext = (ConfigurableApplicationContext) args[0];
            String name = applicationContext.getEnvironment().getProperty("spring.application.name");
            // hasText treats null, empty and whitespace-only values as missing, so a blank
            // property yields application.
            name = StringUtils.hasText(name)?name:"application";
            MicroServiceCommonUtil.setSpringProjectName(name);
        }
    }
}
