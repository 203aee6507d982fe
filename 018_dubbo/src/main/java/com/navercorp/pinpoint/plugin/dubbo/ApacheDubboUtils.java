package com.navercorp.pinpoint.plugin.dubbo;

import com.navercorp.pinpoint.common.util.StringUtils;

import org.apache.dubbo.rpc.RpcInvocation;

public final class ApacheDubboUtils {

    private ApacheDubboUtils() {
    }

    /**
     * Joins the String arguments with '&', each cut to eachLimit; other arguments leave an empty
     * slot. Once the text passes totalLimit, "..." ends it.
     */
    public static String getRequestParameter(RpcInvocation invocation, int eachLimit, int totalLimit) {
        Object[] arguments = invocation.getArguments();
        StringBuilder params = new StringBuilder(64);
        if (arguments == null) {
            return params.toString();
        }
        for (Object argument : arguments) {
            if (params.length() != 0) {
                params.append('&');
            }
            if (params.length() > totalLimit) {
                params.append("...");
                return params.toString();
            }
            if (argument instanceof String) {
                params.append(StringUtils.abbreviate((String) argument, eachLimit));
            }
        }
        return params.toString();
    }
}
