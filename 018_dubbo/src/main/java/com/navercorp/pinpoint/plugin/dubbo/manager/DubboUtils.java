/*
 * Treats a Dubbo call as async only when Dubbo's RpcUtils reports it async for this URL and
 * invocation and not one-way.
 */
package com.navercorp.pinpoint.plugin.dubbo.manager;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.support.RpcUtils;

public class DubboUtils {

    public static boolean isAsync(URL url, RpcInvocation invocation) {
        boolean isAsync = RpcUtils.isAsync(url, invocation);
        // one-way calls are never treated as async
        boolean isOneway = RpcUtils.isOneway(url, invocation);
        return !isOneway && isAsync;
    }
}
