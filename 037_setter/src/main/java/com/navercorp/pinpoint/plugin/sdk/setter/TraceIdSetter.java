package com.navercorp.pinpoint.plugin.sdk.setter;

// Mark: injection that intercepts field and method access of target object through byte code manipulation is supported by pinpoint bci module.
public interface TraceIdSetter {
    /**
     * The trace id passes to the target object as a plain string.
     */
    void _$PINPOINT$_setTraceId(String traceId);
}
