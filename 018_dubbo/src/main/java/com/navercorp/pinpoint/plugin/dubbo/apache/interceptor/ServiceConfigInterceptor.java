/*
 * Before the intercepted ServiceConfig method runs, collects the ports of the service's protocol
 * configs and registers each one as a connector on the agent's ServerMetaDataHolder. It then
 * records the server type with "DUBBO/" plus the Dubbo version string and publishes the metadata.
 * A protocol without a port, or a null or empty protocol list, falls back to port 20880 under the
 * connector name "dubbo". The after hook does nothing.
 */
package com.navercorp.pinpoint.plugin.dubbo.apache.interceptor;

import com.navercorp.pinpoint.bootstrap.context.ServerMetaDataHolder;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.plugin.dubbo.DubboConstants;

import java.util.List;

import org.apache.dubbo.common.Version;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.ServiceConfig;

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
        // The array gets one slot per protocol, filled in list order through i; with no protocols
        // it instead holds a single 20880 entry.
        if (pcs != null && !pcs.isEmpty()) {
            ports = new int[pcs.size()];
            int i = 0;
            for (ProtocolConfig pc : pcs) {
                if (pc.getPort() == null) {
                    ports[i++] = 20880;
                    holder.addConnector("dubbo", 20880);
                } else {
                    ports[i++] = pc.getPort().intValue();
                    holder.addConnector(pc.getName(), pc.getPort().intValue());
                }
            }
        } else {
            ports = new int[1];
            ports[0] = 20880;
            holder.addConnector("dubbo", 20880);
        }
        String tempVersion = Version.getVersion();
        holder.setServer(DubboConstants.DUBBO_SERVICE_TYPE, "DUBBO/" + tempVersion, ports);
        // Both publish calls come after setServer, so what gets published already carries the
        // ports gathered above.
        holder.publishServerMetaData();
        holder.publishAdditionalMetadata();
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
    }
}
