/*
 * Registers one DruidThreadPoolMonitor per data source with ThreadPoolFactory under
 * DruidConstants.SERVICE_TYPE. The monitor is kept in the field DruidPlugin adds, so repeated
 * init() calls find it and stop.
 */
package com.navercorp.pinpoint.plugin.druid.interceptor;

import com.navercorp.pinpoint.bootstrap.arms.threadpool.ThreadPoolFactory;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.plugin.druid.DruidConstants;
import com.navercorp.pinpoint.plugin.druid.DruidMonitorAccessor;
import com.navercorp.pinpoint.plugin.druid.DruidThreadPoolMonitor;

/**
 * After DruidDataSource.init() succeeds, registers the pool's monitor; init() runs on every getConnection(), the
 * monitor kept on the data source makes the registration happen once.
 */
public class DataSourceInitInterceptor implements AroundInterceptor {

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // A failed init() registers nothing. A target without the added field has nowhere to keep
        // its monitor, so it is skipped.
        if (throwable != null || !(target instanceof DruidMonitorAccessor)) {
            return;
        }
        DruidMonitorAccessor accessor = (DruidMonitorAccessor) target;
        // Locking on the data source makes the check and the set one step. Otherwise two threads
        // finishing init() together could both see null and register two monitors.
        synchronized (target) {
            if (accessor._$PINPOINT$_getDruidMonitor() != null) {
                return;
            }
            DruidThreadPoolMonitor monitor = new DruidThreadPoolMonitor(target);
            accessor._$PINPOINT$_setDruidMonitor(monitor);
            ThreadPoolFactory.getInstance().registerThreadPoolMonitor(DruidConstants.SERVICE_TYPE, monitor);
        }
    }
}
