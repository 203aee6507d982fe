/*
 * Lets a connection object carry the Redis endpoint string stamped on it when it connects.
 */
package com.alibaba.arms.apm.plugin.redis.lettuce;

public interface EndPointAccessor {
    void _$PINPOINT$_setEndPoint(String endPoint);

    String _$PINPOINT$_getEndPoint();
}
