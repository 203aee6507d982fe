/*
 * Runs after a Nacos config load call. When a listener has already cached newer text for the same
 * group and dataId in SCANacosCache, it re-parses that text with the application's
 * NacosDataParserHandler and passes the loaded map and the re-parsed map to replaceMap. Hit or
 * miss, it then registers the target's configService with BackgroundNacosLoadManager for that
 * group and dataId.
 */
package com.navercorp.pinpoint.plugin.micro.service.nacos;

import com.alibaba.nacos.client.config.impl.CacheData;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * loadNacosData Interceptor
 */
public class SCA22xLoadNacosDataInterceptor extends AbstractLoadNacosDataInterceptor implements AroundInterceptor {

    private static final PLogger LOGGER = PLoggerFactory.getLogger(SCA22xLoadNacosDataInterceptor.class);

    @Override
    public void before(Object target, Object[] args) {

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // The degrade switch is checked before the config flag, and either one skips both the
        // replacement and the task registration.
        if (DegradeCenter.degradeNacosFix()) {
            return;
        }

        if (!MicroServiceConfig.getNacosFixEnabled()) {
            return;
        }

        // Any failure, such as a bad cast or a reflection error, is caught and logged, so none
        // escapes from after.
        try {
            final String dataId = (String) args[0];
            final String group = (String) args[1];
            final String fileExtension = (String) args[2];

            // The key order is group then dataId, matching the put in the listener interceptor. A
            // miss returns null and skips the replacement.
            String configInfo = SCANacosCache.get(group, dataId);
            if (configInfo != null && result != null) {
                final Map<String, Object> oldMap = (Map<String, Object>) result;
                final Map<String, Object> newMap = parseNacosData(target, configInfo, fileExtension);
                replaceMap(oldMap, newMap);
                String md5value = CacheData.getMd5String(configInfo);
                LOGGER.warn("[sca-nacosfix]get sca nacos cache, groupId:{}, dataId:{}, md5:{}",
                        new Object[]{group, dataId, md5value});
            }

            // 增加定时刷新赋值的任务
            final Object configService = getConfigService(target);
            // This is reached on a cache miss too, so a task is registered on every run that gets
            // this far.
            BackgroundNacosLoadManager.putNacosLoadTask(configService, group, dataId);
        } catch (Throwable e) {
            LOGGER.error("[sca-nacosfix]after interceptor error", e);
        }
    }

    private static Object getConfigService(Object target) throws NoSuchFieldException, IllegalAccessException {
        // getDeclaredField searches only the runtime class itself. A configService field declared
        // on a superclass raises NoSuchFieldException, which after catches, so no task is
        // registered.
        final Field field = target.getClass().getDeclaredField("configService");
        field.setAccessible(true);
        return field.get(target);
    }

    private static Map<String, Object> parseNacosData(Object target, String configInfo, String fileExtension) throws ClassNotFoundException,
            InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        // Loading through the target's class loader resolves the application's copy of the class.
        // getInstance is static, so the receiver passed to invoke is ignored.
        final Class<?> nacosDataParserHandler = target.getClass().getClassLoader().loadClass("com.alibaba.cloud.nacos.parser.NacosDataParserHandler");
        Method getInstanceMethod = nacosDataParserHandler.getMethod("getInstance");
        Object nacosDataParserHandlerInstance = getInstanceMethod.invoke(nacosDataParserHandler);
        Method parseNacosDataMethod = nacosDataParserHandler.getMethod("parseNacosData", String.class, String.class);
        Object newProperties = parseNacosDataMethod.invoke(nacosDataParserHandlerInstance, configInfo, fileExtension);
        return (Map<String, Object>) newProperties;
    }
}
