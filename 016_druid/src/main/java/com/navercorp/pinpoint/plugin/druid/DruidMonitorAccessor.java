package com.navercorp.pinpoint.plugin.druid;

/**
 * Keeps the monitor of a data source on the data source itself.
 */
public interface DruidMonitorAccessor {

    void _$PINPOINT$_setDruidMonitor(DruidThreadPoolMonitor monitor);

    DruidThreadPoolMonitor _$PINPOINT$_getDruidMonitor();
}
