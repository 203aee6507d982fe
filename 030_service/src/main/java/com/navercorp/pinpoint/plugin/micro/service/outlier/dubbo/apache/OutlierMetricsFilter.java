/*
 * Wraps each Dubbo invocation in OutlierMetrics.invoke when the outlier config is enabled, and
 * turns on the Dubbo27x metrics center first if it is off. When the degrade switch is set or
 * outliers are disabled, the invoker is called directly.
 */
package com.navercorp.pinpoint.plugin.micro.service.outlier.dubbo.apache;

import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.Dubbo27xMetricsCenter;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.OutlierConfig;
import com.navercorp.pinpoint.plugin.micro.service.outlier.dubbo.OutlierMetrics;

import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;

public class OutlierMetricsFilter implements Filter {
    private OutlierConfig config = OutlierConfig.newInstance("7");

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        // The degrade switch is checked before the config, so it overrides an enabled outlier
        // setting.
        if(DegradeCenter.degradeOutlier()){
            return invoker.invoke(invocation);
        }
        if (config != null && config.isOutlierEnabled()) {
            // Metrics are switched on lazily, by the first call that takes the outlier path, not
            // when the filter is built.
            if(!Dubbo27xMetricsCenter.getEnable()){
                Dubbo27xMetricsCenter.enbaleDubbo27xMetrics(true);
            }
            return OutlierMetrics.invoke(invoker, invocation);
        }
        return invoker.invoke(invocation);
    }
}
