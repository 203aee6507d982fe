package com.navercorp.pinpoint.plugin.jetty;

/**
 * Grants interceptors access to fields with response status
 */
public interface ResponseStatusAccessor {

    /**
     * Holds the response status on an instrumented object so a handle interceptor can read it
     * after the response is finished.
     */
    void _$PINPOINT$_setStatus(int status);

    /**
     * JettyInterceptorUtils returns this value as is, and Jetty78HandleInterceptor takes 0 to mean
     * no status was stored.
     */
    int _$PINPOINT$_getStatus();

}
