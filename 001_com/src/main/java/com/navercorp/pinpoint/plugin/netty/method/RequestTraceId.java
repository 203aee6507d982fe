/*
 * Getter and setter pair for attaching a TraceId to an implementing object.
 */
package com.navercorp.pinpoint.plugin.netty.method;

import com.navercorp.pinpoint.bootstrap.context.TraceId;

public interface RequestTraceId {
    public void _$PINPOINT$_setTraceId(TraceId traceId);

    public TraceId _$PINPOINT$_getTraceId();
}
