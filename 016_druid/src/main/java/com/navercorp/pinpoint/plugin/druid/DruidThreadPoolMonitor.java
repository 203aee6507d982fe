/*
 * Adapts a Druid connection pool to the ThreadPoolMonitor interface so that pool metrics can be
 * read like thread-pool figures. The constructor keeps the pool only if it is a DruidDataSource;
 * otherwise every pool-backed getter returns -1 or null. Each getter reads live values from the
 * pool on every call, and metrics with no Druid counterpart return -1.
 */
package com.navercorp.pinpoint.plugin.druid;

import com.alibaba.druid.pool.DruidDataSource;
import com.navercorp.pinpoint.bootstrap.plugin.monitor.ThreadPoolMonitor;
import com.navercorp.pinpoint.common.arms.constants.EnumRpcType;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.trace.ServiceType;

public class DruidThreadPoolMonitor implements ThreadPoolMonitor {

	private final PLogger logger = PLoggerFactory.getLogger(getClass());
	
	private final DruidDataSource dataSource;
	
	private volatile boolean closed = false;
	
	
	/**
	 * Accepts Object so callers need not cast; a wrong type logs an error instead of throwing.
	 */
	public DruidThreadPoolMonitor(Object dataSource) {
		super();
		if (dataSource instanceof DruidDataSource) {
			this.dataSource = (DruidDataSource) dataSource;
		} else {
			this.dataSource = null;
			logger.error("DataSource must be instance of DruidDataSource!");
		}
	}

	@Override
	public String getName() {
		// The monitor's name is the pool's raw JDBC URL, or null when no pool is held.
		return dataSource != null ? dataSource.getRawJdbcUrl() : null;
	}

	@Override
	public ServiceType getServiceType() {
		return DruidConstants.SERVICE_TYPE;
	}

	@Override
	public long getValue(String name) {
		// Both known names give -1 without a pool, while any other name gives 0 even with a pool.
		if ("druid.idle.pooling.count".equals(name)) {
			if (dataSource != null) {
				return dataSource.getPoolingCount();
			}
			return -1;
		} else if ("druid.create.error.count".equals(name)) {
			if (dataSource != null) {
				return dataSource.getCreateErrorCount();
			}
			return -1;
		}
		return 0;
	}

	@Override
	public void close() {
		closed = true;
	}

	/**
	 * The pool has no core size, so -1 marks this value unavailable, as it does for pool size,
	 * task count and queue size.
	 */
	@Override
	public int getCorePoolSize() {
		return -1;
	}

	@Override
	public int getPoolSize() {
		return -1;
	}

	/**
	 * The maximum size is the pool's max-active connection limit.
	 */
	@Override
	public int getMaxPoolSize() {
		if (dataSource != null) {
			return dataSource.getMaxActive();
		}
		return -1;
	}

	@Override
	public int getActiveCount() {
		if (dataSource != null) {
			return dataSource.getActiveCount();
		}
		return -1;
	}

	@Override
	public long getTaskCount() {
		return -1;
	}

	@Override
	public int getQueueSize() {
		return -1;
	}

	@Override
	public String getType() {
		return EnumRpcType.DRUID.getName();
	}

}
