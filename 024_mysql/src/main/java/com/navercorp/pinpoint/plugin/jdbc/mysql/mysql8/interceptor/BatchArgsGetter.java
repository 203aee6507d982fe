/*
 * Exposes a target's batched MySQL Query so batch interceptors can read it.
 */
package com.navercorp.pinpoint.plugin.jdbc.mysql.mysql8.interceptor;

import com.mysql.cj.Query;

public interface BatchArgsGetter {
    Query _$PINPOINT$_getBatchArgs();
}
