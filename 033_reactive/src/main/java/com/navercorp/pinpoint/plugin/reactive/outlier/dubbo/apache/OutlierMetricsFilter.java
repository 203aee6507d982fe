/*
 * Times every Dubbo call passing through this filter and reports it, keyed by the provider's
 * ip:port, to the metrics center. Nothing is reported when outlier handling is degraded or
 * disabled in the config loaded for key "7". The first reporting call also switches the metrics
 * center on. A returned result counts as "success", or as "biz_err" when business errors are
 * counted and the result carries an exception. An RpcException is counted as "error" and rethrown.
 */
package com.navercorp.pinpoint.plugin.reactive.outlier.dubbo.apache;

import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.Dubbo27xMetricsCenter;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.OutlierConfig;

import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;

/**
 * Consumer filter that reports every Dubbo 3 call (its time and outcome) under the provider's ip:port endpoint to the
 * outlier statistics, while outlier ejection is enabled for Dubbo.
 */
public class OutlierMetricsFilter implements Filter {
    private final OutlierConfig config = OutlierConfig.newInstance("7");

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        if (DegradeCenter.degradeOutlier() || !config.isOutlierEnabled()) {
            return invoker.invoke(invocation);
        }
        if (!Dubbo27xMetricsCenter.getEnable()) {
            Dubbo27xMetricsCenter.enbaleDubbo27xMetrics(true);
        }
        String endpoint = invoker.getUrl().getIp() + ":" + invoker.getUrl().getPort();
        long start = System.currentTimeMillis();
        try {
            Result result = invoker.invoke(invocation);
            // With business-error counting off, a result holding an exception is still reported as
            // success.
            String outcome = config.isShouldCountBizError() && result.hasException() ? "biz_err" : "success";
            Dubbo27xMetricsCenter.getDubbo27xMetrics().reportMetricsByEndpoint(endpoint, System.currentTimeMillis() - start, outcome);
            return result;
        } catch (RpcException e) {
            Dubbo27xMetricsCenter.getDubbo27xMetrics().reportMetricsByEndpoint(endpoint, System.currentTimeMillis() - start, "error");
            throw e;
        }
    }
}
