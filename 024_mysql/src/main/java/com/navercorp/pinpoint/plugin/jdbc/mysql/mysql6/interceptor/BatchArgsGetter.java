/*
 * Exposes the queued batch entries of a target object as a list.
 */
package com.navercorp.pinpoint.plugin.jdbc.mysql.mysql6.interceptor;

import java.util.List;

public interface BatchArgsGetter {
    List<Object> _$PINPOINT$_getBatchArgs();
}
