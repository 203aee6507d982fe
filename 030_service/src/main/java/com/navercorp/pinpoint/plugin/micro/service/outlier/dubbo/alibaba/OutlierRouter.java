/*
 * Dubbo cluster router that hands outlier routing to an injected OutlierController. Each route
 * call builds the "ip:port" targets from the invokers, sets them and the rpc type on the
 * controller, and returns the controller's choice. It falls back to the full invoker list when
 * outlier handling is degraded, no controller is set, the list is empty, or a routing error has
 * already occurred.
 */
package com.navercorp.pinpoint.plugin.micro.service.outlier.dubbo.alibaba;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.cluster.Router;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.outlier.dubbo.OutlierController;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.CollectionUtils;

public class OutlierRouter implements Router {
    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    private static final String DUBBO_RPCTYPE = "7";
    private OutlierController outlierController = null;

    public void setOutlierController(OutlierController outlierController) {
        this.outlierController = outlierController;
    }

    @Override
    public URL getUrl() {
        return null;
    }


    /**
     * Static, so one routing failure in any instance turns controller routing off for every
     * instance for the rest of the process.
     */
    private static boolean HAS_EXCEPTION = false;

    @Override
    public <T> List<Invoker<T>> route(List<Invoker<T>> invokers, URL url, Invocation invocation) throws RpcException {
        if(DegradeCenter.degradeOutlier()) {
            return invokers;
        }
        if(HAS_EXCEPTION) {
            return invokers;
        } else {
            try {
                if(outlierController == null) {
                    return invokers;
                }
                if(CollectionUtils.isEmpty(invokers)) {
                    return invokers;
                }
                // The rpc type and targets are set on the controller just before it routes, so its
                // targets match the invokers passed in this call.
                outlierController.setRpcType(DUBBO_RPCTYPE);
                List<String> targets = new ArrayList<String>(invokers.size());
                for (Invoker invoker: invokers) {
                    targets.add(invoker.getUrl().getIp() + ":" + invoker.getUrl().getPort());
                }
                outlierController.setTargetURLs(targets);
                return outlierController.route(invokers, url, invocation);
            } catch (Throwable t) {
                logger.error("Dubbo route error", t);
                HAS_EXCEPTION = true;
                return invokers;
            }
        }
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public int compareTo(Router o) {
        return 0;
    }


}
