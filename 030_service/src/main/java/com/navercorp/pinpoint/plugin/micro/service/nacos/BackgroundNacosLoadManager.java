/*
 * Schedules delayed checks that fetch a Nacos config directly from a config service and compare it
 * with the content cached by the listener interceptor. Each check logs whether the loaded config
 * has caught up. Tasks run on one shared background thread ten seconds after scheduling, and again
 * every ten seconds while the MD5s differ. The task only compares and logs; the only state it
 * changes is its own retry count.
 */
package com.navercorp.pinpoint.plugin.micro.service.nacos;

import com.alibaba.nacos.client.config.impl.CacheData;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BackgroundNacosLoadManager {
    private static final PLogger LOGGER = PLoggerFactory.getLogger(BackgroundNacosLoadManager.class);
    /**
     * Together with the check in run, this allows at most six fetches per task: after the sixth
     * mismatch retryTimes reaches 6 and the task is not rescheduled.
     */
    private static int maxRetryTimes = 6;
    /**
     * With a single thread, tasks and retries run one at a time, so retryTimes needs no
     * synchronization.
     */
    private static ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public static void putNacosLoadTask(Object configService, String group, String dataId) {
        executor.schedule(new NacosLoadTask(configService, group, dataId), 10, TimeUnit.SECONDS);
    }

    private static class NacosLoadTask implements Runnable {
        private int retryTimes = 0;
        private Object configService;
        private String group;
        private String dataId;

        public NacosLoadTask(Object configService, String group, String dataId) {
            this.configService = configService;
            this.group = group;
            this.dataId = dataId;
        }

        @Override
        public void run() {
            try {
                if (DegradeCenter.degradeNacosFix()) {
                    return;
                }

                // getConfig is looked up on the runtime class and called with dataId, group and a
                // 1000 ms timeout.
                Method getConfigMethod = configService.getClass().getMethod("getConfig",
                        String.class, String.class, long.class);
                String configInfo = (String) getConfigMethod
                        .invoke(configService, dataId, group, 1000L);
                String configInfoInCache = SCANacosCache.get(group, dataId);
                // There is nothing to check when the listener has cached nothing for this key, or
                // when the fetched text already equals the cached text.
                if (null == configInfoInCache || configInfoInCache.equals(configInfo)) {
                    return;
                }

                String configInfoMd5 = CacheData.getMd5String(configInfo);
                String configInfoMd5InCache = CacheData.getMd5String(configInfoInCache);
                if (configInfoMd5.equals(configInfoMd5InCache)) {
                    LOGGER.warn("[sca-nacosfix]getConfig get latest config group:{},dataId:{},md5:{}",
                            new Object[]{group, dataId, configInfoMd5});
                } else {
                    LOGGER.warn("[sca-nacosfix]getConfig cannot get latest config group:{},dataId:{},actualMd5:{},expectedMd5:{},retryTimes:{}",
                            new Object[]{group, dataId, configInfoMd5, configInfoMd5InCache, retryTimes});
                    retryTimes += 1;
                    if (retryTimes < maxRetryTimes) {
                        // The same task object is rescheduled, so its retry count carries over.
                        executor.schedule(this, 10, TimeUnit.SECONDS);
                    }
                }
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw, true);
                e.printStackTrace(pw);
                LOGGER.error("[sca-nacosfix]error at NacosLoadTask" + sw.getBuffer().toString());
                LOGGER.error("[sca-nacosfix]error at NacosLoadTask, group:{},dataId:{}", new Object[]{group, dataId, e});
            }
        }
    }
}
