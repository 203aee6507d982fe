/*
 * Hooks ThreadContainerPool construction, as bound by SchedulerXPlugin, so that each pool the
 * worker builds is exposed to the agent's thread pool monitoring under the SCHEDULERX service
 * type. All work happens in after, once the constructor has returned normally. Any failure is
 * logged rather than propagated.
 */
package com.navercorp.pinpoint.plugin.schedulerx.interceptor;

import com.alibaba.schedulerx.worker.container.ThreadContainerPool;
import com.navercorp.pinpoint.bootstrap.arms.threadpool.ThreadPoolFactory;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.util.InterceptorUtils;
import com.navercorp.pinpoint.common.arms.constants.ServiceTypeConstants;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.schedulerx.SchedulerXThreadPoolMonitor;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class SchedulerXConstructorInterceptor implements AroundInterceptor {

    protected final PLogger logger = PLoggerFactory.getLogger(SchedulerXConstructorInterceptor.class);
    protected final boolean isDebug = logger.isDebugEnabled();

    @Override
    public void before(Object target, Object[] args) {

    }

    /*
     * target: com.alibaba.schedulerx.worker.container.ThreadContainerPool
     * args: none
     */
    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // A constructor that threw leaves no pool to monitor, so registration is skipped.
        if (!InterceptorUtils.isSuccess(throwable)) {
            return;
        }

        // The instanceof check makes the hook do nothing if it is bound to any other class.
        if (target instanceof ThreadContainerPool) {
            Map<Long, ThreadPoolExecutor> threadPoolMap;
            try {
                // read the pool's private executor map and register a monitor over its values
                final Field field = target.getClass().getDeclaredField("threadPoolMap");
                field.setAccessible(true);
                final Object threadPoolMapObject = field.get(target);
                // instanceof also rejects null, so a field that is still unassigned registers
                // nothing.
                if (threadPoolMapObject instanceof Map) {
                    // The cast is unchecked, so the key and value types are not verified here; a
                    // value that is not a ThreadPoolExecutor would only fail when the monitor
                    // iterates.
                    threadPoolMap = (Map<Long, ThreadPoolExecutor>) threadPoolMapObject;
                    SchedulerXThreadPoolMonitor schedulerXThreadPoolMonitor = new SchedulerXThreadPoolMonitor(threadPoolMap.values());
                    // One monitor is registered per constructed pool instance.
                    ThreadPoolFactory.getInstance().registerThreadPoolMonitor(ServiceTypeConstants.SCHEDULERX, schedulerXThreadPoolMonitor);
                }
            } catch (Throwable t) {
                // Reflection and registration errors are swallowed after logging, so the pool's
                // constructor still completes normally for the application.
                logger.error("Fail to init SchedulerXThreadPoolMonitor.", t);
            }
        }
    }
}
