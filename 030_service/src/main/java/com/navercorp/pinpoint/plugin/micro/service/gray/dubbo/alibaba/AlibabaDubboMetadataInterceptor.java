/*
 * Adds provider-side entries to the parameter map passed as the first argument: the MSE app id,
 * and, when gray routing is not degraded and canary is enabled, the canary env list as JSON, the
 * app id under the canary key, and the ms.env system parameter. Keys already present are kept,
 * except the env list, which is replaced for providers whenever envs exist.
 */
package com.navercorp.pinpoint.plugin.micro.service.gray.dubbo.alibaba;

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

public class AlibabaDubboMetadataInterceptor implements AroundInterceptor {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public void before(Object target, Object[] args) {
        // degradeMSE skips everything, but the later degradeGray and canary checks still let
        // mse.appId be added first.
        if (DegradeCenter.degradeMSE()) {
            return;
        }

        Map<String, String> map = (Map<String, String>) args[0];
        if ("provider".equals(map.get("side")) && !map.containsKey("mse.appId")) {
            map.put("mse.appId", MicroServiceCommonUtil.getAppId());
        }
        if (DegradeCenter.degradeGray()) {
            return;
        }
        if (!MicroServiceConfig.isCanaryEnable()) {
            return;
        }

        List<EnvInfo> envs = EnvUtils.parseEnv(CanaryConstants.DYNAMIC_ROUTER_ENVS);
        for(EnvInfo envInfo : envs){
            // Double-quote characters are stripped from each tag before the list is serialized.
            envInfo.setTag(envInfo.getTag().replace("\"", ""));
        }

        if (!envs.isEmpty() && "provider".equals(map.get("side"))) {
            map.put("__micro.service.env__", CanaryUtil.toJSONString(envs));
            if(!map.containsKey("__micro.service.app.id__")){
                map.put("__micro.service.app.id__", MicroServiceCommonUtil.getAppId());
            }
        }

        String mseEnv = MicroServiceCommonUtil.getSystemParameter("ms.env", "");
        // getSystemParameter defaults to the empty string, so an unset ms.env adds nothing and
        // logs nothing.
        if (!StringUtils.isEmpty(mseEnv) && "provider".equals(map.get("side")) && !map.containsKey("ms.env")) {
            map.put("ms.env", mseEnv);
            LOGGER.warn("[Dubbo Route] put mseEnv: " + mseEnv);
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

    }
}
