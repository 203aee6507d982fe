/*
 * Captures the config text passed to a Nacos listener call before the call runs, and stores it in
 * SCANacosCache under its group and dataId so the load interceptor can reuse it. The interceptor
 * is skipped when the fix is degraded or disabled, and any error is logged rather than thrown.
 */
package com.navercorp.pinpoint.plugin.micro.service.nacos;

import com.alibaba.nacos.client.config.impl.CacheData;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

public class SCA22xNacosListenerInterceptor implements AroundInterceptor {
    private static final PLogger LOGGER = PLoggerFactory.getLogger(SCA22xNacosListenerInterceptor.class);

    @Override
    public void before(Object target, Object[] args) {
        if (DegradeCenter.degradeNacosFix()) {
            return;
        }

        if (!MicroServiceConfig.getNacosFixEnabled()) {
            return;
        }

        try {
            String dataId = (String) args[0];
            String group = (String) args[1];
            String configInfo = (String) args[2];
            // A null configInfo is not cached and is logged with this placeholder instead of an
            // MD5.
            String md5value = "<null>";
            if (configInfo != null) {
                SCANacosCache.put(group, dataId, configInfo);
                md5value = CacheData.getMd5String(configInfo);
            }

            LOGGER.warn("[sca-nacosfix]put sca nacos cache, groupId:{}, dataId:{}, md5:{}",
                    new Object[]{group, dataId, md5value});
        } catch (Throwable e) {
            LOGGER.error("[sca-nacosfix]before Interceptor error", e);
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

    }
}
