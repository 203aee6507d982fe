/*
 * Registers a Dubbo service's listening ports with the agent before the intercepted ServiceConfig
 * method runs. Each protocol config adds a connector under its own name and port, or under "dubbo"
 * with port 20880 when its port is null; a null or empty protocol list adds one "dubbo"/20880
 * connector. The collected ports, the server type and "DUBBO/" plus the Dubbo version then go to
 * setServer before publishing. The after hook is a no-op.
 */
package com.navercorp.pinpoint.plugin.dubbo.interceptor;

import com.alibaba.dubbo.common.Version;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.navercorp.pinpoint.bootstrap.context.ServerMetaDataHolder;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.plugin.dubbo.DubboConstants;

import java.util.List;

public class ServiceConfigInterceptor implements AroundInterceptor {
    private final TraceContext traceContext;

    public ServiceConfigInterceptor(TraceContext traceContext) {
        this.traceContext = traceContext;
    }

    @Override
    public void before(Object target, Object[] args) {
        ServiceConfig config = (ServiceConfig) target;
        List<ProtocolConfig> pcs = config.getProtocols();
        ServerMetaDataHolder holder = traceContext.getServerMetaDataHolder();
        int[] ports = null;
        if (pcs != null && !pcs.isEmpty()) {
            // For two protocols, one without a port and one on 8080, the array ends up as {20880,
            // 8080}.
            ports = new int[pcs.size()];
            int i = 0;
            for (ProtocolConfig pc : pcs) {
                if (pc.getPort() == null) {
                    ports[i++] = 20880;
                    holder.addConnector("dubbo", 20880);
                } else {
                    // getPort() returns an Integer that is unboxed here; the null check above
                    // keeps this branch from unboxing null.
                    ports[i++] = pc.getPort();
                    holder.addConnector(pc.getName(), pc.getPort());
                }
            }
        } else {
            ports = new int[1];
            ports[0] = 20880;
            holder.addConnector("dubbo", 20880);
        }
        String tempVersion = Version.getVersion();
        holder.setServer(DubboConstants.DUBBO_SERVICE_TYPE, "DUBBO/" + tempVersion, ports);
        holder.publishServerMetaData();
        holder.publishAdditionalMetadata();
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
    }
}
