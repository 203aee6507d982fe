/*
 * After-hook that takes the list of invokers passed as the first argument and reports the first
 * invoker's URL parameters as a "dubboSimplified" record. It runs only when metadata reporting is
 * enabled and does nothing for a null or empty list. It does not check service degradation.
 */
package com.navercorp.pinpoint.plugin.micro.service.metadata.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.metadata.MicroServiceMetaData;
import com.navercorp.pinpoint.plugin.micro.service.metadata.MicroServiceMetadataReporter;

import java.util.HashMap;
import java.util.List;

import org.apache.dubbo.rpc.Invoker;

public class ApacheDubboReportAppIdInterceptor implements AroundInterceptor {

    private MicroServiceMetadataReporter microServiceMetadataReporter = new MicroServiceMetadataReporter();

    @Override
    public void before(Object target, Object[] args) {
        //donothing
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if (!MicroServiceConfig.isMetadataReportEnable()) {
            return;
        }

        // A null or empty invoker list produces no report.
        if (args[0] == null) {
            return;
        }

        List<Invoker> invokers = (List<Invoker>) args[0];
        if (invokers.isEmpty()) {
            return;
        }
        // Only the first invoker is reported; the rest of the list is ignored.
        Invoker invoker = invokers.get(0);
        MicroServiceMetaData microServiceMetaData = new MicroServiceMetaData();

        // Copied so the fields reportMetadata adds do not change the invoker URL's map.
        microServiceMetaData.setParameters(new HashMap<String, String>(invoker.getUrl().getParameters()));

        microServiceMetadataReporter.reportMetadata("dubboSimplified", microServiceMetaData);
    }
}
