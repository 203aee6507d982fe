/*
 * After the intercepted call returns, puts the canary env list as JSON into the returned object's
 * parameters map. The map is read reflectively and copied into a new HashMap with the env key
 * added, and the copy is written back, so the original map is never mutated. When no envs are
 * parsed, nothing changes.
 */
package com.navercorp.pinpoint.plugin.micro.service.gray.dubbo.alibaba;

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

public class AlibabaDubboModifyOnlineOfflineURL implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    /**
     * volatile so that a thread skipping the lock below sees a Field that was already made
     * accessible and non-final.
     */
    private volatile Field parametersField = null;
    private Object lock = new Object();

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        List<EnvInfo> envs = EnvUtils.parseEnv(CanaryConstants.DYNAMIC_ROUTER_ENVS);

        for(EnvInfo envInfo : envs){
            envInfo.setTag(envInfo.getTag().replace("\"", ""));
        }

        if (!envs.isEmpty()) {
            try {
                // The reflective field is resolved once, under the lock, and reused for
                // every later call.
                if (parametersField == null) {
                    synchronized (lock) {
                        if (parametersField == null) {
                            // The lookup uses the first result's class and getDeclaredField, so
                            // later results must declare the field on that same class; if the
                            // lookup throws, the field stays null and the next call tries again.
                            Field field = result.getClass().getDeclaredField("parameters");
                            field.setAccessible(true);

                            // drop the final modifier so the parameters map can be replaced
                            ClassLoadUtils.updateFinalModifierField(field);
                            parametersField = field;
                        }
                    }
                }

                Map<String, String> parameters = (Map)parametersField.get(result);

                Map<String, String> map = new HashMap<String, String>();
                map.putAll(parameters);
                map.put("__micro.service.env__", CanaryUtil.toJSONString(envs));
                parametersField.set(result, map);
            } catch(Throwable e){
                LOGGER.error("Alibaba Dubbo Online Offline modify env error: " + e.getMessage());
            }
        }
    }
}
