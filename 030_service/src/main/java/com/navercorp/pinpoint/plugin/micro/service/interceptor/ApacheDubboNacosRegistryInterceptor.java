package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.Field;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.utils.StringUtils;

/**
 * Around the registry cache key computation, the url's cached full string is swapped for a reduced
 * one and then restored, so the key depends only on the service string and namespace.
 */
public class ApacheDubboNacosRegistryInterceptor implements AroundInterceptor {

    String CONFIG_NAMESPACE_KEY = "namespace";

    /**
     * Not used; the url's original cached full string is held per thread in savedFullStr.
     */
    String fullStr;

    /**
     * Holds the url's original cached full string between before() and after() for the current thread.
     */
    private final ThreadLocal<String> savedFullStr = new ThreadLocal<String>();

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public void before(Object target, Object[] args) {

        URL url = (URL) args[0];
        LOGGER.warn("NacosRegistryFactory createRegistryCacheKey origin value:" + ((URL) args[0]).toFullString());
        String namespace = url.getParameter(CONFIG_NAMESPACE_KEY);
        // Drops every parameter; only namespace is added back below.
        url = URL.valueOf(url.toServiceStringWithoutResolving());
        // A null or empty namespace adds no parameter.
        if (StringUtils.isNotEmpty(namespace))
            url = url.addParameter(CONFIG_NAMESPACE_KEY, namespace);
        String rewrittenFullStr = url.toFullString();

        // temporarily replace the cached full string of the original url, restored in after()
        try {
            Field full = URL.class.getDeclaredField("full");
            full.setAccessible(true);

            // If this reflection fails, args[0] keeps its own value, but after() still writes
            // the saved value back.
            savedFullStr.set((String) full.get(args[0]));
            full.set(args[0], rewrittenFullStr);
        } catch (Exception e) {
            LOGGER.error("ApacheDubboNacosRegistryInterceptor exchange url.full field fail, error:{}", e);
        }

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        LOGGER.warn("NacosRegistryFactory createRegistryCacheKey current value:" + result);
        String saved = savedFullStr.get();
        savedFullStr.remove();
        try {
            Field full = URL.class.getDeclaredField("full");
            full.setAccessible(true);
            // Runs even when the target threw, so the url always gets the saved value back.
            full.set(args[0], saved);
        } catch (Exception e) {
            LOGGER.error("ApacheDubboNacosRegistryInterceptor recover url.full field fail, error:{}", e);
        }
    }
}
