/*
 * Wraps a Dubbo invocation to time it and report its duration and outcome for the invoker's
 * "ip:port" endpoint to the shared metrics center. A normal return is reported as "success", or as
 * "biz_err" when business errors are counted and the result carries an exception. An RpcException
 * is reported as "error" and then rethrown. All state is static, so every caller shares one config
 * and one reporting switch.
 */
package com.navercorp.pinpoint.plugin.micro.service.outlier.dubbo;

import com.navercorp.pinpoint.bootstrap.microservice.outlier.Dubbo27xMetrics;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.Dubbo27xMetricsCenter;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.OutlierConfig;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;

public class OutlierMetrics {
    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    private static OutlierConfig outlierConfig = OutlierConfig.newInstance("7");

    /**
     * Set from the return value of each report; once a report returns true, later calls skip
     * timing and reporting and only invoke.
     */
    private static boolean HAS_EXCEPTION = false;

    private static Dubbo27xMetrics dubbo27xMetrics = Dubbo27xMetricsCenter.getDubbo27xMetrics();

    public static Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        if(HAS_EXCEPTION) {
            return invoker.invoke(invocation);
        }
        boolean success = false;
        Result result = null;
        long start = System.currentTimeMillis();
        try {
            result = invoker.invoke(invocation);
            long duration = System.currentTimeMillis() - start;
            // Without business-error counting, a result that carries an exception is still
            // reported as "success".
            if(outlierConfig.isShouldCountBizError()){
                String res = result.hasException() ? "biz_err" : "success";
                HAS_EXCEPTION = dubbo27xMetrics.reportMetricsByEndpoint (invoker.getUrl().getIp() + ":" + invoker.getUrl().getPort(), duration, res);
            } else {
                HAS_EXCEPTION = dubbo27xMetrics.reportMetricsByEndpoint (invoker.getUrl().getIp() + ":" + invoker.getUrl().getPort(), duration, "success");
            }
            return result;
        } catch (RpcException e) {
            long duration = System.currentTimeMillis() - start;
            HAS_EXCEPTION = dubbo27xMetrics.reportMetricsByEndpoint (invoker.getUrl().getIp() + ":" + invoker.getUrl().getPort(), duration, "error");
            throw e;
        }
    }
}
