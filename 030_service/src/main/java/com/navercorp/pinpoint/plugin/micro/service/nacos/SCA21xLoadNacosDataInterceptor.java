/*
 * After a method returns properties loaded for a Nacos dataId, group and file extension,
 * overwrites them with the content the listener interceptor last cached for that key. It then
 * schedules a background check of the config. The cached text is parsed as properties or YAML
 * according to the extension and merged into the result in place with replaceMap. Nothing happens
 * when the fix is degraded or disabled, and failures are only logged.
 */
package com.navercorp.pinpoint.plugin.micro.service.nacos;

import com.alibaba.nacos.client.config.impl.CacheData;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

public class SCA21xLoadNacosDataInterceptor extends AbstractLoadNacosDataInterceptor implements AroundInterceptor {
    private static final PLogger LOGGER = PLoggerFactory.getLogger(SCA21xLoadNacosDataInterceptor.class);

    public SCA21xLoadNacosDataInterceptor() {
    }

    @Override
    public void before(Object target, Object[] args) {

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if (DegradeCenter.degradeNacosFix()) {
            return;
        }

        if (!MicroServiceConfig.getNacosFixEnabled()) {
            return;
        }

        try {

            // The arguments are taken in the order dataId, group, file extension, and the result
            // must be a Properties object.
            String dataId = (String) args[0];
            String group = (String) args[1];
            String fileExtension = (String) args[2];

            String configInfo = SCANacosCache.get(group, dataId);
            // Without cached content or a result there is nothing to merge, but the background
            // check below is still scheduled.
            if (null != configInfo && result != null) {
                Properties oldProp = (Properties) result;
                // An unsupported extension makes parseNacosData return null; replaceMap then only
                // logs and leaves the result as loaded.
                Properties newProp = parseNacosData(target, configInfo, fileExtension);

                replaceMap(oldProp, newProp);

                String md5value = CacheData.getMd5String(configInfo);
                LOGGER.warn("[sca-nacosfix]get sca nacos cache, groupId:{}, dataId:{}, md5:{}",
                        new Object[]{group, dataId, md5value});
            }
            // 补偿操作
            Object configService = getConfigService(target);
            BackgroundNacosLoadManager.putNacosLoadTask(configService, group, dataId);
        } catch (Throwable e) {
            LOGGER.error("[sca-nacosfix]after interceptor error", e);
        }
    }

    /**
     * getDeclaredField searches only the target's exact class, not its superclasses.
     */
    private static Object getConfigService(Object target) throws NoSuchFieldException, IllegalAccessException {
        Field field = target.getClass().getDeclaredField("configService");
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Properties text is loaded directly. YAML is flattened by Spring's YamlPropertiesFactoryBean,
     * whose classes are loaded through the target's class loader so the application's own Spring
     * classes are used. The text is passed as UTF-8 bytes in a one-element Resource array. A null
     * fileExtension throws here, and the caller's catch logs it.
     */
    private static Properties parseNacosData(Object target, String configInfo, String fileExtension)
            throws ClassNotFoundException, InvocationTargetException, IllegalAccessException, NoSuchMethodException,
            IOException, InstantiationException {
        if (fileExtension.equalsIgnoreCase("properties")) {
            Properties properties = new Properties();
            properties.load(new StringReader(configInfo));
            return properties;
        } else if (fileExtension.equalsIgnoreCase("yaml") || fileExtension.equalsIgnoreCase("yml")) {
            ClassLoader classLoader = target.getClass().getClassLoader();
            Class<?> yamlFactoryClass = classLoader.loadClass("org.springframework.beans.factory.config.YamlPropertiesFactoryBean");

            Object yamlFactory = yamlFactoryClass.newInstance();

            Class<?> byteArrayResourceClass = classLoader.loadClass("org.springframework.core.io.ByteArrayResource");
            Constructor<?> constructor = byteArrayResourceClass.getConstructor(byte[].class);
            Object byteArrayResource = constructor.newInstance(configInfo.getBytes("UTF-8"));

            Class<?> resourceClass = classLoader.loadClass("org.springframework.core.io.Resource");
            Object resourceArray = Array.newInstance(resourceClass, 1);
            Array.set(resourceArray, 0, byteArrayResource);

            Class<?> resourceArrayClass = resourceArray.getClass();
            Method setResourcesMethod = yamlFactoryClass.getMethod("setResources", resourceArrayClass);
            setResourcesMethod.invoke(yamlFactory, resourceArray);

            Method getObjectMethod = yamlFactoryClass.getMethod("getObject");
            return (Properties) getObjectMethod.invoke(yamlFactory);
        } else {
            return null;
        }
    }
}
