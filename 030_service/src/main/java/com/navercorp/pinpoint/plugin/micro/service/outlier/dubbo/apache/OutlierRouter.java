/*
 * Cluster router that hands invoker selection to an injected OutlierController. Each route call
 * gathers the "ip:port" of every invoker and passes them, along with the rpc type "7", to the
 * controller. It then returns the controller's result. The input list comes back unchanged when
 * the degrade switch is set, when no controller is set, when the list is empty, or once any route
 * call has thrown.
 */
package com.navercorp.pinpoint.plugin.micro.service.outlier.dubbo.apache;

import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.plugin.micro.service.outlier.dubbo.OutlierController;

import java.util.ArrayList;
import java.util.List;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.cluster.Router;
import org.apache.dubbo.rpc.cluster.router.AbstractRouter;
import org.springframework.util.CollectionUtils;

public class OutlierRouter extends AbstractRouter {
    private static final String DUBBO_RPCTYPE = "7";
    private OutlierController outlierController = null;
    /**
     * Static, so one Throwable in any instance disables outlier routing for every OutlierRouter of
     * this class; this class only ever sets it to true.
     */
    private static boolean exeception = false;

    public void setOutlierController(OutlierController outlierController) {
        this.outlierController = outlierController;
    }

    public <T> List<Invoker<T>> route(List<Invoker<T>> invokers, URL url, Invocation invocation) throws RpcException {
        if(DegradeCenter.degradeOutlier()){
            return invokers;
        }
        if(!exeception) {
            try {

                if (outlierController == null) {
                    return invokers;
                }

                if (CollectionUtils.isEmpty(invokers)) {
                    return invokers;
                }
                // Both setters run before route so the controller holds the current type and
                // target list when it routes.
                outlierController.setRpcType(DUBBO_RPCTYPE);
                List<String> targets = new ArrayList<String>(invokers.size());
                for (Invoker invoker : invokers) {
                    // Targets follow invoker order; for example, host A on port 20880 becomes
                    // "A:20880".
                    targets.add(invoker.getUrl().getIp() + ":" + invoker.getUrl().getPort());
                }
                outlierController.setTargetURLs(targets);
                return outlierController.route(invokers, url, invocation);
            }catch (Throwable throwable){
                exeception = true;
                return invokers;
            }
        }
        return invokers;
    }

    /**
     * Returning 0 makes this router compare equal to every other router in ordering.
     */
    @Override
    public int compareTo(Router o) {
        return 0;
    }
}
