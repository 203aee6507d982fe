/*
 * After the hooked call, records the raw Netty channel behind a Dubbo channel wrapper in
 * ShutDownContext.AlibabaDubboReadOnlyChannelMap, but only when the Request in the second argument
 * carries data equal to "R". The channel is read by reflection from the field "channel" of Dubbo's
 * netty4 NettyChannel class, falling back to the older netty NettyChannel class. Two instance
 * flags remember which transport worked. A failed netty4 lookup is not retried, and when both fail
 * the interceptor only logs an error from then on. The recorded channels are what the
 * exchange-channel close interceptor waits on.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.alibaba.dubbo.remoting.exchange.Request;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.Field;

public class AlibabaDubboHandlerEventInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    /**
     * placeHolder 只代表channel是io read only状态。
     */
    private Object placeHolder = new Object();

    /**
     * Starts true so the netty4 class is tried first. Once that lookup fails it is cleared, and
     * later calls try only the older netty class.
     */
    private boolean isNetty4 = true;

    /**
     * Set when neither NettyChannel class yields its channel field. From then on, after returns at
     * once with an error log.
     */
    private boolean notNetty = false;

    @Override
    public void before(final Object target, final Object[] args) {

    }

    @Override
    public void after(final Object target, final Object[] args, final Object result, final Throwable throwable) {

        if(notNetty) {
            LOGGER.error("only support netty on remote.");
            return;
        }

        final Request req = (Request) args[1];

        try {
            // Requests whose data is null or anything other than "R" are ignored.
            if(req.getData() != null && req.getData().equals("R")) {

                Field channel = null;
                if (isNetty4) {
                    try {
                        final Class nettyChannel = ClassLoadUtils.loadClass(Thread.currentThread().getContextClassLoader(),
                                "com.alibaba.dubbo.remoting.transport.netty4.NettyChannel");
                        channel = nettyChannel.getDeclaredField("channel");
                        channel.setAccessible(true);
                        isNetty4 = true;
                    } catch (final Throwable t) {
                        isNetty4 = false;
                        LOGGER.warn("get Handler netty4 channel error:" + t.getMessage(), t);
                    }
                }
                if (!isNetty4) {
                    try {
                        final Class nettyChannel = ClassLoadUtils.loadClass(Thread.currentThread().getContextClassLoader(),
                                "com.alibaba.dubbo.remoting.transport.netty.NettyChannel");
                        channel = nettyChannel.getDeclaredField("channel");
                        channel.setAccessible(true);
                    } catch (final Throwable t) {
                        LOGGER.warn("get Handler netty channel error:" + t.getMessage(), t);
                        notNetty = true;
                        return;
                    }
                }

                // The first argument must be an instance of the NettyChannel class just resolved.
                // Otherwise Field.get throws, and the outer catch logs it.
                final Object channelObj = channel.get(args[0]);

                // The map is capped at the configured maximum size, and once full, new channels
                // are dropped without a log. A channel already present just gets the same
                // placeholder again.
                if(ShutDownContext.AlibabaDubboReadOnlyChannelMap.size() < MicroServiceConfig.getDubboShutdownChannelMapMaxSize() ) {
                    ShutDownContext.AlibabaDubboReadOnlyChannelMap.put(channelObj, placeHolder);
                }

            }

        } catch (final Throwable t) {
            LOGGER.warn(t.getMessage(), t);
        }
    }
}
