/*
 * Dubbo filter that passes every call straight to the next invoker, adding no timing, metrics or
 * routing of its own.
 */
package com.navercorp.pinpoint.plugin.micro.service.outlier.dubbo.alibaba;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;

public class OutlierMetricsFilter implements Filter {

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        return invoker.invoke(invocation);
    }

}
