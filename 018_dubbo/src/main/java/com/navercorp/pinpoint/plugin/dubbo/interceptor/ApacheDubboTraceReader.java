/*
 * Reads an incoming trace from a Dubbo invocation by passing the wrapped RequestTraceReader, the
 * RPC name and the invocation's attachments to DubboUtils.extractHSF2DubboTracer.
 */
package com.navercorp.pinpoint.plugin.dubbo.interceptor;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.plugin.request.RequestTraceReader;
import com.navercorp.pinpoint.plugin.dubbo.DubboUtils;

import org.apache.dubbo.rpc.RpcInvocation;

public class ApacheDubboTraceReader {
    /**
     * Set once in the constructor and used for every read.
     */
    private RequestTraceReader requestTraceReader;

    public ApacheDubboTraceReader(RequestTraceReader requestTraceReader) {
        this.requestTraceReader = requestTraceReader;
    }

    public Trace read(String rpcName, RpcInvocation invocation) {
        return DubboUtils.extractHSF2DubboTracer(this.requestTraceReader, rpcName, invocation.getAttachments());
    }
}
