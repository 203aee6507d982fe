/*
 * Wraps the hooked shutdown step on a Dubbo header exchange server. Before it, during a graceful
 * shutdown with a positive timeout argument, the interceptor reads the server URL and invokes the
 * private sendChannelReadOnlyEvent itself, unless "channel.readonly.send" is already true. After
 * it, the interceptor reads the target's "server" field and removes that object from
 * ShutDownContext.AlibabaDubboHeaderExchangeServerMap. Failures in either step are only logged.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.exchange.support.header.HeaderExchangeServer;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AlibabaDubboOpenSendReadOnlyEventInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public void before(Object target, Object[] args) {

        int timeout = (Integer)args[0];
        // A timeout of zero or less, or a call outside shutdown, skips the read-only event
        // entirely.
        if(ShutDownContext.isShutDown() && timeout > 0) {

            try {
                final Method getUrl = HeaderExchangeServer.class.getMethod("getUrl");
                getUrl.setAccessible(true);

                final URL url = (URL) getUrl.invoke(target);
                // The parameter defaults to false when absent. So the event is sent here unless
                // the URL explicitly turns it on, in which case the hooked code is left to send
                // it.
                final boolean open = url.getParameter("channel.readonly.send", false);
                if (!open) {
                    //手动发readonlyEvent
                    final Method sendChannelReadOnlyEvent = target.getClass().getDeclaredMethod("sendChannelReadOnlyEvent");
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
            // Runs whether or not the hooked call threw, since after never looks at the throwable.
            final Field server = target.getClass().getDeclaredField("server");
            server.setAccessible(true);
            final Object serverObj = server.get(target);
            ShutDownContext.AlibabaDubboHeaderExchangeServerMap.remove(serverObj);
            LOGGER.warn("remove server:{} from HeaderExchangeServerMap, size" + ShutDownContext.AlibabaDubboHeaderExchangeServerMap.size(), serverObj);
        } catch (Throwable t) {
            LOGGER.warn("receive exception:{} when removing server from HeaderExchangeServerMap", t);
        }

    }
}
