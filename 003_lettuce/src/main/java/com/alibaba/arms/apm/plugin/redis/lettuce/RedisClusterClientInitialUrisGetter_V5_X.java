/*
 * Exposes an io.lettuce cluster client's initial Redis URIs, which are read when a cluster connect
 * is traced.
 */
package com.alibaba.arms.apm.plugin.redis.lettuce;

import io.lettuce.core.RedisURI;

public interface RedisClusterClientInitialUrisGetter_V5_X {
    Iterable<RedisURI> _$PINPOINT$_getInitialUris();
}
