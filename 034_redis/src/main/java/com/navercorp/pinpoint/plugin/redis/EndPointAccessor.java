/*
 * Reads and writes an endpoint string held by the implementing object.
 */
package com.navercorp.pinpoint.plugin.redis;

public interface EndPointAccessor {

    void _$PINPOINT$_setEndPoint(String endPoint);

    String _$PINPOINT$_getEndPoint();

}
