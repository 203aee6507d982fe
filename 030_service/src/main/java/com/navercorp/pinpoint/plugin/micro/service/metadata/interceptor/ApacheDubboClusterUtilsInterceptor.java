/*
 * Before-hook that copies the remote provider's "mse.project.name" parameter into the consumer's
 * local parameter map as "remote.project.name". The metadata reporter uses that key when it builds
 * Spring Cloud consumer dedup keys. It runs only when metadata reporting is enabled.
 */
package com.navercorp.pinpoint.plugin.micro.service.metadata.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;

import java.util.Map;

import org.apache.dubbo.common.URL;

/**
 * 将远程服务端的应用appid写入消费端参数
 */
public class ApacheDubboClusterUtilsInterceptor implements AroundInterceptor {

    @Override
    public void before(Object target, Object[] args) {

        if (!MicroServiceConfig.isMetadataReportEnable()) {
            return;
        }

        URL remoteUrl = (URL) args[0];
        Map<String, String> localMap = (Map<String, String>) args[1];

        // 获取dubbo远程服务端的应用appid
        String mseProjectName = remoteUrl.getParameter("mse.project.name");
        // A null or empty remote value leaves any existing local entry untouched.
        if (mseProjectName != null && mseProjectName.length() > 0) {
            localMap.put("remote.project.name", mseProjectName);
        }

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

    }
}
