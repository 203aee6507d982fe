/*
 * After the intercepted call returns, swaps the parameters map of its result object for a copy
 * that also holds the current canary env list under __micro.service.env__. The private parameters
 * field is found by reflection on the first result's class, made writable, cached in a volatile
 * field and reused for later results. Nothing happens when no env is configured. Failures are
 * caught and logged by message only, never rethrown.
 */
package com.navercorp.pinpoint.plugin.micro.service.gray.dubbo.apache;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryConstants;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryUtil;
import com.navercorp.pinpoint.bootstrap.microservice.canary.EnvInfo;
import com.navercorp.pinpoint.bootstrap.microservice.canary.EnvUtils;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApacheDubboModifyOnlineOfflineURL implements AroundInterceptor {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    /**
     * Written once under lock. It is volatile so that a thread passing the unlocked null check
     * sees a fully prepared Field.
     */
    private volatile Field parametersField = null;
    /**
     * Guards only the one-time lookup. Later reads of the cached field take no lock.
     */
    private Object lock = new Object();



    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // 上报env信息
        List<EnvInfo> envs = EnvUtils.parseEnv(CanaryConstants.DYNAMIC_ROUTER_ENVS);
        // As in the metadata interceptor, tags lose their double quotes before being serialized.
        for (EnvInfo envInfo : envs) {
            envInfo.setTag(envInfo.getTag().replace("\"", ""));
        }
        if (!envs.isEmpty()) {
        try {
            // The reflective field is resolved once under the lock and then reused for every
            // later result.
            if (parametersField == null) {
                synchronized (lock) {
                    if (parametersField == null) {
                        // getDeclaredField finds only fields declared on the first result's own
                        // class. Later results need that same class for get and set to succeed.
                        Field field = result.getClass().getDeclaredField("parameters");
                        field.setAccessible(true);
                        // The field is made writable so that the set call below can replace the
                        // map even when the field is declared final.
                        ClassLoadUtils.updateFinalModifierField(field);
                        parametersField = field;
                    }
                }
            }

            Map parameters = (Map) parametersField.get(result);
            // A fresh HashMap takes the old entries plus the env list and replaces the field's
            // value, so the original map object is left untouched. Any existing env entry is
            // overwritten.
            Map<String, String> map =  new HashMap<String, String>();
            map.putAll(parameters);
            map.put("__micro.service.env__", CanaryUtil.toJSONString(envs));
            parametersField.set(result, map);
        } catch (Throwable e) {
            // Failures, such as a missing field or a null result, are logged without the stack
            // trace. The call's result object is still returned by the intercepted method.
            LOGGER.error("Apache Dubbo Online Offline modify env error: " + e.getMessage());
        }

        }
    }


}
