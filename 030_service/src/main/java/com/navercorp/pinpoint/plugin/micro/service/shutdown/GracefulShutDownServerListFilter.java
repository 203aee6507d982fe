/*
 * Tells the load balancer whether a server is listed in ShutDownContext.shutDownServerMap as
 * shutting down, pruning entries older than the configured shutdown time as it scans.
 */
package com.navercorp.pinpoint.plugin.micro.service.shutdown;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.netflix.loadbalancer.Server;

/**
 * 查询SC Server是否在剔除列表中
 */
public class GracefulShutDownServerListFilter {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    public boolean isShutDown(Server server) {
        String endpoint = server.getHost() + ":" + server.getPort();
        for (String shutDownEndpoint : ShutDownContext.shutDownServerMap.keySet()) {
            Long shutDownTime = ShutDownContext.shutDownServerMap.get(shutDownEndpoint);
            // 下线超时的节点从列表中移除
            if (shutDownTime + MicroServiceConfig.getShutDownTime() < System.currentTimeMillis()) {
                ShutDownContext.shutDownServerMap.remove(shutDownEndpoint);
                LOGGER.warn("remove server:{} from shutdownServerMap due to timeout.", server);
                continue;
            }
            if (shutDownEndpoint.equals(endpoint)) {
                return true;
            }
        }
        return false;
    }
}
