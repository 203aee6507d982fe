/*
 * Exposes an instrumented connection's HTTP response code to the tracing plugin.
 */
package com.navercorp.pinpoint.plugin.jdk.http;

public interface ResponseCodeGetter {
    int _$PINPOINT$_getResponseCode();
}
