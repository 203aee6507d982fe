package com.navercorp.pinpoint.plugin.netty;

import com.navercorp.pinpoint.bootstrap.context.Trace;

/**
 * What a channel pipeline carries: the trace of the HTTP request the channel is serving.
 */
public class NettyInfo {

    public final Trace trace;

    public NettyInfo(Trace trace) {
        this.trace = trace;
    }
}
