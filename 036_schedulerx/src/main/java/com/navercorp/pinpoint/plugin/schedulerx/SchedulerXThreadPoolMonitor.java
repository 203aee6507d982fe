/*
 * Adapts the executors of a SchedulerX container pool to the agent's ThreadPoolMonitor interface,
 * so that their load is reported under the SCHEDULERX service type. Only the active thread count
 * is computed, as a sum over the given executors. The size, queue, task-count and getValue getters
 * return the constant -1.
 */
package com.navercorp.pinpoint.plugin.schedulerx;

import com.navercorp.pinpoint.bootstrap.plugin.monitor.ThreadPoolMonitor;
import com.navercorp.pinpoint.common.arms.constants.EnumRpcType;
import com.navercorp.pinpoint.common.arms.constants.ServiceTypeConstants;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.trace.ServiceType;

import java.util.Collection;
import java.util.concurrent.ThreadPoolExecutor;

public class SchedulerXThreadPoolMonitor implements ThreadPoolMonitor {
    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    /**
     * Kept as given and iterated again on every getActiveCount call, so the sum reflects whatever
     * the collection holds at that moment.
     */
    private Collection<ThreadPoolExecutor> threadPoolExecutorSet;

    public SchedulerXThreadPoolMonitor(Collection<ThreadPoolExecutor> threadPoolExecutorSet) {
        this.threadPoolExecutorSet = threadPoolExecutorSet;
        // A null collection is logged and stored anyway; getActiveCount iterates it without a null
        // check.
        if (this.threadPoolExecutorSet == null) {
            logger.error("ThreadPoolExecutor is null.");
        }
    }

    @Override
    public String getName() {
        // getName and getType both return the SCHEDULERX name.
        return EnumRpcType.SCHEDULERX.getName();
    }

    @Override
    public ServiceType getServiceType() {
        return ServiceTypeConstants.SCHEDULERX;
    }

    @Override
    public long getValue(String name) {
        return -1L;
    }

    @Override
    public int getCorePoolSize() {
        return -1;
    }

    @Override
    public int getPoolSize() {
        return -1;
    }

    @Override
    public int getMaxPoolSize() {
        return -1;
    }

    @Override
    public int getActiveCount() {
        // Sums getActiveCount over every executor, so executors with 2 and 3 busy threads report
        // 5, and an empty collection reports 0.
        int value = 0;
        for (ThreadPoolExecutor threadPoolExecutor : threadPoolExecutorSet) {
            value += threadPoolExecutor.getActiveCount();

        }
        return value;
    }

    @Override
    public long getTaskCount() {
        return -1L;
    }

    @Override
    public int getQueueSize() {
        return -1;
    }

    @Override
    public String getType() {
        return EnumRpcType.SCHEDULERX.getName();
    }
}
