/*
 * Lets interceptors attach and fetch a UrlConnectionSpanEvent on instrumented objects.
 */
package com.navercorp.pinpoint.plugin.jdk.http;

public interface JdkHttpSpanEventAccessor {
    void _$PINPOINT$_setInternalSpanEvent(UrlConnectionSpanEvent value);
    UrlConnectionSpanEvent _$PINPOINT$_getInternalSpanEvent();
}
