/*
 * Hooks a server close call that takes a timeout. During a graceful shutdown with a positive
 * timeout, before() makes the target send its channel read-only event, unless the target's URL
 * already sets "channel.readonly.send". after() reads the target's inner "server" field and
 * removes that object from the shared exchange-server map that the header exchange server
 * interceptor fills.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.remoting.exchange.support.header.HeaderExchangeServer;

public class ApacheDubboOpenSendReadOnlyEventInterceptor implements AroundInterceptor {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public void before(Object target, Object[] args) {
        // args[0] is the close timeout. A timeout of 0 or less skips the event, as does any call
        // made while not shutting down.
        int timeout = (Integer) args[0];
        if (ShutDownContext.isShutDown() && timeout > 0) {
            try {
                Method getUrl = HeaderExchangeServer.class.getMethod("getUrl");
                getUrl.setAccessible(true);
                URL url = (URL) getUrl.invoke(target);
                // The parameter defaults to false, so the event is sent here only when it is
                // absent or false.
                boolean open = url.getParameter("channel.readonly.send", false);
                if (!open) {
                    // Looked up on the target's runtime class, so the method must be declared on
                    // that exact class.
                    Method sendChannelReadOnlyEvent = target.getClass().getDeclaredMethod("sendChannelReadOnlyEvent");
                    sendChannelReadOnlyEvent.setAccessible(true);
                    sendChannelReadOnlyEvent.invoke(target);
                    LOGGER.warn("graceful shutdown invoke sendChannelReadOnlyEvent timeout:" + timeout);
                }
            } catch (Throwable t) {
                LOGGER.warn("receive exception:{} when sendChannelReadOnlyEvent before close", t);
            }

        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        try {
            // Removal runs whether or not close threw, because after() does not check the
            // throwable.
            Field server = target.getClass().getDeclaredField("server");
            server.setAccessible(true);

            Object serverObj = server.get(target);
            ShutDownContext.ApacheDubboHeaderExchangeServerMap.remove(serverObj);

            LOGGER.warn("remove server:{} from HeaderExchangeServerMap, size" + ShutDownContext.ApacheDubboHeaderExchangeServerMap.size(), serverObj);
        } catch (Throwable t) {
            LOGGER.warn("receive exception:{} when removing server from HeaderExchangeServerMap", t);
        }
    }
}
