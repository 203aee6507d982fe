/*
 * Exposes the io.lettuce StatefulConnection an invocation handler holds, so the V5_X command
 * interceptor can read it.
 */
package com.alibaba.arms.apm.plugin.redis.lettuce;

import io.lettuce.core.api.StatefulConnection;

public interface LettuceInvocationHandlerConnectionGetter_V5_X {
    StatefulConnection _$PINPOINT$_getConnection();
}
