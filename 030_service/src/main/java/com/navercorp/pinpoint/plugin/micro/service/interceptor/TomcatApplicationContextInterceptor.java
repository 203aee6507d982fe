/*
 * After the intercepted Tomcat call, reads the context path from the target by reflection and
 * stores it through MicroServiceUtil.setTomcatContextPath for other code to read.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.metadata.MicroServiceMetadataReporter;

import java.lang.reflect.Method;

public class TomcatApplicationContextInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());


    @Override
    public void before(Object target, Object[] args) {

    }

    private final MicroServiceMetadataReporter microServiceMetadataReporter = new MicroServiceMetadataReporter();


    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        try {
            // getDeclaredMethod finds only a method declared on the target's own class, not an
            // inherited one; that case ends in the catch block.
            Method getContextPathMethod = target.getClass().getDeclaredMethod("getContextPath");
            String contextPath = (String) getContextPathMethod.invoke(target);
            // A null path leaves any value stored earlier in place.
            if (contextPath != null) {
                MicroServiceUtil.setTomcatContextPath(contextPath);
                LOGGER.warn("tomcat get context path " + contextPath + " success");
            }
        } catch (Throwable t) {
            // Any failure is logged as a warning and not rethrown, and no path is stored.
            LOGGER.warn("tomcat get context path error:" + t.getMessage());
        }
    }
}
