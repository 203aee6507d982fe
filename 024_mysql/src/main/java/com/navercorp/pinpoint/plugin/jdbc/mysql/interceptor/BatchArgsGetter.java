/*
 * Lets the add-batch interceptor read the batch entries queued on its target.
 */
package com.navercorp.pinpoint.plugin.jdbc.mysql.interceptor;

import java.util.List;

public interface BatchArgsGetter {
    List<Object> _$PINPOINT$_getBatchArgs();
}
