/*
 * Before a Nacos config listener handles new content, stores that content in SCANacosCache under
 * the listener's group and data id. The load interceptor and the background check compare against
 * this cached content. The group and data id are read reflectively from the listener's val$group
 * and val$dataId fields.
 */
package com.navercorp.pinpoint.plugin.micro.service.nacos;

import com.alibaba.nacos.client.config.impl.CacheData;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.Field;

public class SCA21xNacosListenerInterceptor implements AroundInterceptor {
    private static final PLogger LOGGER = PLoggerFactory.getLogger(SCA21xNacosListenerInterceptor.class);

    @Override
    public void before(Object target, Object[] args) {
        if (DegradeCenter.degradeNacosFix()) {
            return;
        }

        if (!MicroServiceConfig.getNacosFixEnabled()) {
            return;
        }

        try {
            String dataId = getDataId(target);
            String group = getGroup(target);

            // The first argument is the new config text; a null value is not cached, so any
            // earlier entry for the key stays.
            String configInfo = (String) args[0];
            String md5value = "<null>";
            // 1. save cache data
            if (configInfo != null) {
                SCANacosCache.put(group, dataId, configInfo);
                md5value = CacheData.getMd5String(configInfo);
            }
            LOGGER.warn("[sca-nacosfix]put sca nacos cache, groupId:{}, dataId:{}, md5:{}",
                    new Object[]{group, dataId, md5value});

        } catch (Throwable t) {
            // Errors are only logged, so the listener still receives its content.
            LOGGER.error("[sca-nacosfix]before Interceptor error", t);
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

    }

    /**
     * Both helpers throw if the listener class declares no such field; the catch in before logs
     * that.
     */
    private static String getGroup(Object target) throws NoSuchFieldException, IllegalAccessException {
        Field groupField = target.getClass().getDeclaredField("val$group");
        groupField.setAccessible(true);
        return (String) groupField.get(target);
    }

    private static String getDataId(Object target) throws NoSuchFieldException, IllegalAccessException {
        Field dataIdField = target.getClass().getDeclaredField("val$dataId");
        dataIdField.setAccessible(true);
        return (String) dataIdField.get(target);
    }
}
