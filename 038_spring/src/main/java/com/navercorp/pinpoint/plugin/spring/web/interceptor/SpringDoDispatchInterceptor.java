/*
 * Before each Spring dispatch, this starts lossless-online warmup tracking, but only when warmup
 * is not degraded and the lossless rule is enabled. Requests to excluded URIs or from local
 * addresses are ignored. The first qualifying request sets the shared warmup start time. It also
 * sends a start event and schedules an end event after the rule's warmup time. A static volatile
 * flag, set by sendWarmupEvent, makes sure the start event and the schedule happen once per class
 * across all instances.
 */
package com.navercorp.pinpoint.plugin.spring.web.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceEventUploadUtil;
import com.navercorp.pinpoint.bootstrap.microservice.lossless.LossLessRule;
import com.navercorp.pinpoint.bootstrap.microservice.lossless.LosslessOnlineEvent;
import com.navercorp.pinpoint.bootstrap.microservice.lossless.LosslessRuleConstants;
import com.navercorp.pinpoint.bootstrap.util.AppInfoUtils;
import com.navercorp.pinpoint.bootstrap.util.NetworkUtils;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.PinpointThreadFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

public class SpringDoDispatchInterceptor implements AroundInterceptor {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    /**
     * This is static, so every interceptor instance queues its end event on the same single-thread
     * scheduler.
     */
    private static ScheduledExecutorService scheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor(new PinpointThreadFactory("spring-warmup", true));

    private final Set<String> EXCLUDE_ADDRS = new HashSet<String>() {

        {
            add("localhost");
            add("127.0.0.1");
        }
    };

    private final Set<String> EXCLUDE_URLS = new HashSet<String>() {

        {
            add("/__mse__/readiness");
            add("/health");

        }
    };


    public SpringDoDispatchInterceptor() {
    }

    @Override
    public void before(Object target, Object[] args) {
        if (DegradeCenter.degradeServiceWarmup()) {
            logger.warn("MSE Lossless online degraded.");
            return;
        }
        LossLessRule lossLessRule = LosslessRuleConstants.LOSS_LESS_RULE;
        // With no rule loaded, enable becomes CLOSE, so the method returns before lossLessRule is
        // dereferenced below.
        Boolean enable = lossLessRule != null ? lossLessRule.getEnable() : LosslessRuleConstants.CLOSE;
        // Only a value equal to CLOSE stops here, so a rule whose getEnable returns null still
        // goes on.
        if (LosslessRuleConstants.CLOSE.equals(enable)) {
            return;
        }
        // The first argument is assumed to be an HttpServletRequest; any other type throws
        // ClassCastException.
        HttpServletRequest request = (HttpServletRequest) args[0];
        String requestURI = request.getRequestURI();
        String remoteAddr = request.getRemoteAddr();


        //过滤一些探针和健康监测的请求
        if (EXCLUDE_URLS.contains(requestURI)) {
            return;
        }
        //本地请求，包括一些健康检查，本地接口调用
        if (EXCLUDE_ADDRS.contains(remoteAddr)) {
            return;
        }
        // Only the first request that reaches this point sets the start time; later requests keep
        // it.
        if (LosslessRuleConstants.startWarmupTime == null) {
            // 记录预热开始时间
            LosslessRuleConstants.startWarmupTime = System.currentTimeMillis();
        }

        // This is double-checked: the volatile read skips the lock once the flag is set. The
        // recheck inside the lock lets only one thread send the start event and schedule the end.
        if (!sendWarmupStartEvent) {
            synchronized (SpringDoDispatchInterceptor.class) {
                if (!sendWarmupStartEvent) {

                    sendWarmupEvent("ACTIVE_TRACE_Warmup_Start");
                    // The delay is the rule's warmup time, read in seconds.
                    scheduledExecutorService.schedule(new Runnable() {

                        @Override
                        public void run() {

                            sendWarmupEvent("ACTIVE_TRACE_Warmup_End");
                            logger.warn("MSE Service send warmup finish event.");

                        }
                    }, lossLessRule.getWarmupTime(), TimeUnit.SECONDS);
                }
            }

        }

    }

    /**
     * The event carries the host IP and process id, is uploaded asynchronously, and sets the
     * shared flag. The scheduled end event also goes through here.
     */
    public static void sendWarmupEvent(String eventType) {

        LosslessOnlineEvent losslessOnlineEvent = new LosslessOnlineEvent(NetworkUtils.getHostIp(), AppInfoUtils.getPid());
        MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("SPRING_CLOUD", eventType, losslessOnlineEvent.toString());
        MicroServiceEventUploadUtil.uploadEventAsync(event);
        sendWarmupStartEvent = true;
    }

    /**
     * This is shared by all instances and read outside the lock, so it is volatile.
     */
    private static volatile boolean sendWarmupStartEvent = false;

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
    }
}
