/*
 * Exposes a com.lambdaworks cluster client's initial Redis URIs, which are read when a cluster
 * connect is traced.
 */
package com.alibaba.arms.apm.plugin.redis.lettuce;

import com.lambdaworks.redis.RedisURI;

public interface RedisClusterClientInitialUrisGetter {
    Iterable<RedisURI> _$PINPOINT$_getInitialUris();
}
