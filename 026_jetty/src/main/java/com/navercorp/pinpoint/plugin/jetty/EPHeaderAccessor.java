/*
 * Lets interceptors keep an EP header string on an instrumented object.
 */
package com.navercorp.pinpoint.plugin.jetty;

public interface EPHeaderAccessor {

    void _$PINPOINT$_setEPHeader(String epHeaderString);

    String _$PINPOINT$_getEPHeader();

}
