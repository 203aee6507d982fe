/*
 * Hooks Spring application event publishing for two jobs. On a ContextRefreshedEvent, before()
 * creates the Nacos logging class recorded by NacosLoggingFixInterceptor and calls its
 * loadConfiguration, ignoring any failure. On a ContextClosedEvent during shutdown, after() holds
 * the closing thread. It waits either a fixed time or until the collector reports nothing pending,
 * then logs the time taken and the settings used.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutdownRemoteAddressCollector;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.Method;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

public class SpringApplicationInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());


    @Override
    public void before(Object target, Object[] args){
        ApplicationEvent event = (ApplicationEvent)args[0];
        if (event instanceof ContextRefreshedEvent) {

            try{
                String className = (String) MicroServiceUtil.NACOS_LOGGING_CLASS_NAME.get("nacos");
                if(null != className){
                    // Loads by this class's loader and needs an accessible no-argument
                    // constructor; any failure, including a missing method, is swallowed so the
                    // refresh goes on.
                    Class clazz = Class.forName(className);
                    Object object = clazz.newInstance();
                    Method method = clazz.getDeclaredMethod("loadConfiguration");
                    //重新转入配置
                    method.invoke(object);
                    LOGGER.warn("reload nacos logging loadConfiguration success");
                }
            }catch (Throwable throwable){

            }
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable){
        ApplicationEvent event = (ApplicationEvent)args[0];
        //通过event来判断啦
        if (event instanceof ContextClosedEvent && ShutDownContext.isShutDown()) {
            long start = System.currentTimeMillis();
            if (MicroServiceConfig.isAutoWait()) {
                waitRequestFinishSmart();
            } else {
                waitRequestFinish();
            }
            LOGGER.warn("offline use " + (System.currentTimeMillis() - start) + "ms" + " time autoSleep:" + MicroServiceConfig
                            .isAutoWait() + " delta:" + MicroServiceConfig.getWaitTimeDelta() + " ,request space wait time: "
                    + MicroServiceConfig.getRequestSpaceWaittime() + "ms");
        }


    }

    /**
     * Sleeps the full configured shutdown wait once, and zero or a negative value skips it; an
     * interrupt ends the sleep early and is ignored.
     */
    private void waitRequestFinish() {
        int sleepTime = MicroServiceConfig.getShutDownWaitTime();
        if (sleepTime <= 0) {
            return;
        }
        LOGGER.warn("sleep {} ms (-Dmicro.service.shuthook.wait.time) before shutdown. ", sleepTime);

        try {
            Thread.sleep(sleepTime);
        } catch (Exception e) {
        }

    }

    /**
     * Polls in steps of the wait delta while the collector still needs to wait and budget remains.
     * An interrupted step is not subtracted from the budget. Example: a 3000 ms wait with a 1000
     * ms delta and the collector busy throughout gives three sleeps, leaving a budget of 0 and no
     * extra sleep. If requests are still counted and budget is left, one request-spacing sleep
     * follows.
     */
    private void waitRequestFinishSmart() {
        int sleepTime = MicroServiceConfig.getShutDownWaitTime();
        while (ShutdownRemoteAddressCollector.needWaitForRemoteAddressEmpty() && sleepTime > 0) {
            try {
                Thread.sleep(MicroServiceConfig.getWaitTimeDelta());
                sleepTime = sleepTime - MicroServiceConfig.getWaitTimeDelta();
            } catch (InterruptedException e) {
            }
        }
        if (ShutDownContext.getRequestCount() > 0 && sleepTime > 0) {
            try {
                Thread.sleep(MicroServiceConfig.getRequestSpaceWaittime());
            } catch (InterruptedException e) {

            }
        }
    }
}
