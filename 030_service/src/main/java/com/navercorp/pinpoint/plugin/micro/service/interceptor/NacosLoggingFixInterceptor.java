/*
 * Records the runtime class name of the intercepted object under the key "nacos" in a shared map
 * before its method runs. SpringApplicationInterceptor later reads that name to create the class
 * and call its loadConfiguration on a context refresh. Each call overwrites the previous entry.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

public class NacosLoggingFixInterceptor implements AroundInterceptor{

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());
    @Override
    public void before(Object target, Object[] args) {
        String className = target.getClass().getName();
        MicroServiceUtil.NACOS_LOGGING_CLASS_NAME.put("nacos", className);
        LOGGER.warn("get nacos logging class name success,class name is " + className);
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
    }
}
