/*
 * After the intercepted HSF executor-manager method returns, this interceptor finds the thread
 * pools the manager holds and registers each one with the thread-pool metrics container under the
 * type "HSF". It reaches the pools by reflection. The ExecutorManager read through
 * ExecutorManagerGetter must be a DynamicExecutorManager, whose private refHolder object holds
 * id2ExecutorMap, a map from id to ThreadPoolExecutor. It also adds an "hsf=1" marker to the
 * agent's shared custom-argument string. before() only logs, and any failure in after() is logged
 * without reaching the caller.
 */
package com.navercorp.pinpoint.plugin.hsf.interceptor;

import com.navercorp.pinpoint.bootstrap.arms.threadpool.ThreadPoolMetricsContainer;
import com.navercorp.pinpoint.bootstrap.arms.threadpool.ThreadPoolUtils;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScope;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.common.util.StringUtils;
import com.navercorp.pinpoint.plugin.hsf.interceptor.getter.ExecutorManagerGetter;
import com.taobao.hsf.executor.DynamicExecutorManager;
import com.taobao.hsf.executor.HSFExecutorManager;
import com.taobao.hsf.threadpool.ExecutorManager;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class HSFExecutorManagerInterceptor implements AroundInterceptor {
    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    private final boolean isDebug = logger.isDebugEnabled();
    private final TraceContext traceContext;
    private final MethodDescriptor descriptor;
    private final InterceptorScope scope;

    public HSFExecutorManagerInterceptor(TraceContext traceContext, MethodDescriptor descriptor, InterceptorScope scope) {
        this.traceContext = traceContext;
        this.descriptor = descriptor;
        this.scope = scope;
    }

    @Override
    public void before(Object target, Object[] args) {
        if (isDebug) {
            logger.beforeInterceptor(target, args);
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if (isDebug) {
            logger.afterInterceptor(target, args);
        }
        try {
            if (target instanceof HSFExecutorManager) {
                // The cast expects the instrumented HSFExecutorManager to implement
                // ExecutorManagerGetter. If it does not, the ClassCastException lands in the catch
                // below.
                ExecutorManager executorManager = ((ExecutorManagerGetter) target)._$PINPOINT$_getExecutorManager();
                if (executorManager instanceof DynamicExecutorManager) {
                    DynamicExecutorManager dynamicExecutorManager = (DynamicExecutorManager) executorManager;
                    // getDeclaredField only sees fields declared on the exact runtime class, not
                    // on its superclasses. It throws NoSuchFieldException instead of returning
                    // null, so a missing field ends in the catch block.
                    Field field = dynamicExecutorManager.getClass().getDeclaredField("refHolder");
                    if (field != null) {
                        field.setAccessible(true);
                        Object refHolder = field.get(dynamicExecutorManager);
                        if (refHolder != null) {
                            Field id2ExecutorMapField = refHolder.getClass().getDeclaredField("id2ExecutorMap");
                            if (id2ExecutorMapField != null) {
                                id2ExecutorMapField.setAccessible(true);
                                Map<String, ThreadPoolExecutor> id2ExecutorMap = (Map) id2ExecutorMapField.get(refHolder);

                                // The marker is added only when it is absent, so repeated calls
                                // keep one copy. For example, null becomes ";hsf=1" and "a=2"
                                // becomes "a=2;hsf=1".
                                if (StringUtils.isEmpty(ArmsApmConstants.agentCustomArgs) || ArmsApmConstants.agentCustomArgs.indexOf("hsf=1") < 0) {
                                    ArmsApmConstants.agentCustomArgs = (ArmsApmConstants.agentCustomArgs == null ? "" : ArmsApmConstants.agentCustomArgs) + ";hsf=1";
                                }

                                for (Map.Entry<String, ThreadPoolExecutor> entry : id2ExecutorMap.entrySet()) {
                                    // Each map key becomes the exporter's name, paired with its
                                    // pool.
                                    ThreadPoolMetricsContainer.getInstance().register(ThreadPoolUtils
                                            .threadPoolExecutorToExporter(entry.getKey(), "HSF", entry.getValue()));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Catching Throwable means any reflection, cast or registration failure is logged and
            // leaves the intercepted method's result as it was.
            logger.error(e.getMessage(), e);
        }
    }
}
