/*
 * Edits, in place, the parameter map passed as the intercepted method's first argument, adding the
 * app id, a timestamp and canary env data to provider-side maps. These are the same keys
 * SpelRouter reads from invoker URLs. The MSE degrade switch stops all edits. The gray degrade
 * switch or a disabled canary stops only the env and deploy-version parts.
 */
package com.navercorp.pinpoint.plugin.micro.service.gray.dubbo.apache;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceCommonUtil;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryConstants;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryUtil;
import com.navercorp.pinpoint.bootstrap.microservice.canary.EnvInfo;
import com.navercorp.pinpoint.bootstrap.microservice.canary.EnvUtils;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

public class ApacheDubboMetadataInterceptor implements AroundInterceptor {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public void before(Object target, Object[] args) {
        if (DegradeCenter.degradeMSE()) {
            return;
        }
        // args[0] is cast to a String map and changed directly. Only maps whose side is provider
        // are modified.
        Map<String, String> map = (Map<String, String>)args[0];
        if ("provider".equals(map.get("side"))) {
            if (!map.containsKey("__micro.service.app.id__")) {
                map.put("__micro.service.app.id__", MicroServiceCommonUtil.getAppId());
            }
        }
        // remote.timestamp is the provider's current time in milliseconds, as a decimal string,
        // and is set only when absent.
        if ("provider".equals(map.get("side")) && !map.containsKey("remote.timestamp")) {
            map.put("remote.timestamp", System.currentTimeMillis() + "");
        }

        // Past this point only gray data is written. The app id and timestamp above are still
        // added when gray routing is degraded or disabled.
        if (DegradeCenter.degradeGray()) {
            return;
        }

        if (!MicroServiceConfig.isCanaryEnable()) {
            return;
        }
        // 上报env信息
        List<EnvInfo> envs = EnvUtils.parseEnv(CanaryConstants.DYNAMIC_ROUTER_ENVS);
        // 去掉tag中的双引号
        for (EnvInfo envInfo : envs) {
            // Double quotes are stripped from every tag before serializing. For example, a tag
            // written as "gray1" with quotes becomes gray1.
            envInfo.setTag(envInfo.getTag().replace("\"", ""));
        }
        if (!envs.isEmpty() && "provider".equals(map.get("side"))) {
            // The env list replaces any value already under this key, while the app id is added
            // only when missing.
            map.put("__micro.service.env__", CanaryUtil.toJSONString(envs));
            if (!map.containsKey("__micro.service.app.id__")) {
                map.put("__micro.service.app.id__", MicroServiceCommonUtil.getAppId());
            }
        }

        String deployVersion = EnvUtils.parseEDASEnv();
        if (!StringUtils.isEmpty(deployVersion) && "provider".equals(map.get("side"))) {
            if (!map.containsKey("__micro.service.deploy.version__")) {
                // The deploy version is added only when absent. When it is added, the app id is
                // overwritten even if it was set above.
                map.put("__micro.service.deploy.version__", deployVersion);
                map.put("__micro.service.app.id__", MicroServiceCommonUtil.getAppId());
            }
        }


    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
    }
}
