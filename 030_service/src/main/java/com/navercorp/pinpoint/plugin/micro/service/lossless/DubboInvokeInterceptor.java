/*
 * Before each hooked call, unless warmup is degraded or the lossless rule is absent or closed, it
 * records the first call's time in the shared LosslessRuleConstants.startWarmupTime. The first
 * qualifying call in the JVM also uploads a warmup-start event and schedules a warmup-end event
 * for the rule's warmup time later, in seconds. sendWarmupEvent sets the static flag, and the
 * class-level lock keeps concurrent first calls from both sending the start event.
 */
package com.navercorp.pinpoint.plugin.micro.service.lossless;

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

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * <p>Description: Mark the start of service warmup</p>
 */
public class DubboInvokeInterceptor implements AroundInterceptor {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    /**
     * Volatile so the unlocked first check sees the write that sendWarmupEvent makes. Once it is
     * true, before only does the time bookkeeping.
     */
    private static volatile boolean sendWarmupStartEvent = false;
    /**
     * A single-thread scheduler shared by all instances; its only job is to fire the delayed
     * warmup-end event.
     */
    private static ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(
            new PinpointThreadFactory("micro-service-dubbo-warmup", true));

    @Override
    public void before(Object target, Object[] args) {

        if(DegradeCenter.degradeServiceWarmup()){
            logger.warn("MSE Lossless online degraded.");
            return;
        }

        LossLessRule lossLessRule = LosslessRuleConstants.LOSS_LESS_RULE;
        // A missing rule counts as CLOSE and returns below, so the rule is non-null whenever
        // getWarmupTime is reached.
        Boolean enable = lossLessRule != null ? lossLessRule.getEnable() : LosslessRuleConstants.CLOSE;
        if (LosslessRuleConstants.CLOSE.equals(enable)) {
            return;
        }

        // Only the first call that gets this far stores its time; later calls keep it.
        if (LosslessRuleConstants.startWarmupTime == null) {
            LosslessRuleConstants.startWarmupTime = System.currentTimeMillis();
        }

        if (!sendWarmupStartEvent) {
            synchronized (DubboInvokeInterceptor.class) {
                // This second check runs under the lock. A thread that waited here sees the flag
                // already set by the first thread's sendWarmupEvent and skips scheduling.
                if (!sendWarmupStartEvent) {
                    sendWarmupEvent("ACTIVE_TRACE_Warmup_Start");
                    // Warmup finish
                    scheduledExecutorService.schedule(new Runnable() {
                        @Override
                        public void run() {
                            // Runs warmupTime seconds after the start event; a warmup time of 120
                            // fires it two minutes after the first call.
                            sendWarmupEvent("ACTIVE_TRACE_Warmup_End");
                            logger.warn("MSE Service send warmup finish event.");
                        }
                    }, lossLessRule.getWarmupTime().longValue(), TimeUnit.SECONDS);
                }
            }
        }
    }

    /**
     * Packs the host IP and pid into a DUBBO event of the given type and queues it for async
     * upload. It then sets the start flag, so any call, the end event included, marks the start as
     * sent.
     */
    public static void sendWarmupEvent(String eventType) {
        LosslessOnlineEvent losslessOnlineEvent =
                new LosslessOnlineEvent(NetworkUtils.getHostIp(), AppInfoUtils.getPid());
        MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("DUBBO",
                eventType, losslessOnlineEvent.toString());

        MicroServiceEventUploadUtil.uploadEventAsync(event);

        sendWarmupStartEvent = true;
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
    
    }
}
