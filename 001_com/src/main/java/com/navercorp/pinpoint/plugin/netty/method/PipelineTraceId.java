/*
 * Getter and setter pair that lets a channel pipeline carry a NettyInfo.
 */
package com.navercorp.pinpoint.plugin.netty.method;

import com.navercorp.pinpoint.plugin.netty.NettyInfo;

public interface PipelineTraceId {
    public void _$PINPOINT$_setNettyInfo(NettyInfo nettyInfo);

    public NettyInfo _$PINPOINT$_getNettyInfo();
}
