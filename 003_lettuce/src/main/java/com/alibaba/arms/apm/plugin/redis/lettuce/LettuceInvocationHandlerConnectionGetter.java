/*
 * Exposes the com.lambdaworks StatefulConnection an invocation handler holds, so the command
 * interceptor can read it.
 */
package com.alibaba.arms.apm.plugin.redis.lettuce;

import com.lambdaworks.redis.api.StatefulConnection;

public interface LettuceInvocationHandlerConnectionGetter {
    StatefulConnection _$PINPOINT$_getConnection();
}
