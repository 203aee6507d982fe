/*
 * Takes this service out of traffic when the JVM exits, and offers a reflective routine that stops
 * a message-queue push consumer. The constructor registers a shutdown-hook thread that runs its
 * steps in order: unregister from nacos, mark the process as shut down, run
 * SpringCloudGracefulShutdown, then take Spring Cloud and Dubbo providers offline through one
 * MicroServiceHandler. onsShutDown reaches the shaded client classes through the given class
 * loader, walks the client factory table and stops the first consumer it finds. It reports the
 * outcome as a string rather than throwing.
 */
package com.navercorp.pinpoint.plugin.micro.service.shutdown;

import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceEventUploadUtil;
import com.navercorp.pinpoint.bootstrap.microservice.registry.SpringBootRegistry;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.sc.SpringCloudGracefulShutdown;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.PinpointThreadFactory;
import com.navercorp.pinpoint.plugin.micro.service.commands.DubboOfflineCommandInvoker;
import com.navercorp.pinpoint.plugin.micro.service.commands.SpringCloudOfflineCommandInvoker;
import com.navercorp.pinpoint.plugin.micro.service.commands.httpserver.MicroServiceHandler;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentMap;

public class GracefulShutDown {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    /**
     * Only registers the hook, so nothing runs until the JVM begins shutting down; each new
     * instance adds one more hook.
     */
    public GracefulShutDown() {
        Runnable stop = new Runnable() {
            @Override
            public void run() {
                // 从nacos注销
                SpringBootRegistry.unRegistry("nacos");
                logger.warn("[GracefulShutDown]SpringBootRegistry unRegistry nacos.");
                // 设置只读
                ShutDownContext.setShutDown(true);
                // The flag is set after unregistering and before the offline commands, so request
                // handling that checks ShutDownContext already treats the node as shutting down
                // while providers go offline.
                String res = SpringCloudGracefulShutdown.gracefulShutdown();
                logger.warn("[GracefulShutDown]GracefulShutdown res" + res);
                // spring-cloud / dubbo provider下线
                MicroServiceHandler gracefullyShutDownHandler = new MicroServiceHandler("offline");
                gracefullyShutDownHandler.addCommandInvokers(new SpringCloudOfflineCommandInvoker());
                gracefullyShutDownHandler.addCommandInvokers(new DubboOfflineCommandInvoker());
                gracefullyShutDownHandler.exec();
                logger.warn("[GracefulShutDown] graceful shut down by shutdownHook");
            }
        };
        PinpointThreadFactory pinpointThreadFactory = new PinpointThreadFactory("micro-service-shutdown-hook", true);
        Thread thread = pinpointThreadFactory.newThread(stop);
        // Runtime accepts an unstarted Thread, so the Runnable is wrapped in one from the named
        // factory rather than run directly.
        Runtime.getRuntime().addShutdownHook(thread);
    }

    public static String onsShutDown(ClassLoader classLoader, PLogger logger, Class mqClientManagerClazz) {
        // mqClientManager
        try {
            // get instance
            Method getInstance = mqClientManagerClazz.getDeclaredMethod("getInstance");
            // getInstance is static, so it is invoked with a null target.
            Object mqClientManagerInstance = getInstance.invoke(null);
            // get factoryTable first
            Method getFactoryTable = mqClientManagerClazz.getDeclaredMethod("getFactoryTable");
            ConcurrentMap factoryTable = (ConcurrentMap) getFactoryTable.invoke(mqClientManagerInstance);
            // get consume
            Class mqClientInstanceClazz = ClassLoadUtils.loadClass(classLoader,
                    "com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.factory.MQClientInstance");
            // Without the client instance class there is no way to read consumer tables, so the
            // routine stops here.
            if (mqClientInstanceClazz == null) {
                logger.warn("deal ons client err, so skip ons shutdown.");
                return "FAIL, deal ons client err, so skip ons shutdown.";
            }
            Method getConsumerTable = mqClientInstanceClazz.getDeclaredMethod("getConsumerTable");
            Class defaultMQPushConsumerImplClazz = ClassLoadUtils.loadClass(classLoader,
                    "com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.consumer.DefaultMQPushConsumerImpl");
            Method shutdown = defaultMQPushConsumerImplClazz.getDeclaredMethod("shutdown");
            // Each factory's consumer table is read in turn; factories whose table is null are
            // skipped.
            for (Object obj : factoryTable.values()) {
                ConcurrentMap consumerTable = (ConcurrentMap) getConsumerTable.invoke(obj);
                if (null != consumerTable) {
                    // get first
                    for (Object consumerInner : consumerTable.values()) {
                        // The inner loop returns after its first element, so only one consumer
                        // across all factories is stopped and only one event is uploaded.
                        shutdown.invoke(consumerInner);
                        logger.warn("shutdown ons consumerInner:{}", consumerInner);
                        MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("ONS", "ACTIVE_TRACE_Graceful_Shutdown", "suspend ons consumer success");
                        MicroServiceEventUploadUtil.uploadEventAsync(event);
                        // 找到第一个 consumer 即返回
                        return "SUCCESS, suspend ons consumer success.";
                    }
                }
            }
            // Reached when the factory table is empty or no table holds a consumer.
            return "Fail, no ons consumer.";
        } catch (Throwable throwable) {
            logger.warn("shutdown ons client meet exception:{}", throwable);
            return "Fail, shutdown ons client meet exception.";
        }
    }
}
