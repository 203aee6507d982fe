/*
 * Before a Dubbo header exchange channel closes, marks it closed by reflection. If its underlying
 * Netty channel was recorded in ShutDownContext.AlibabaDubboReadOnlyChannelMap, it then waits
 * until DefaultFuture reports no pending futures on that channel or the configured wait runs out.
 * After that the map entry is removed. Any reflective or cast failure is logged, and the hooked
 * close proceeds either way.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.exchange.support.DefaultFuture;
import com.alibaba.dubbo.remoting.transport.netty.NettyClient;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.Field;

public class AlibabaDubboHandlerExchangeChannelInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public void before(final Object target, final Object[] args) {
        // Falls back to 5000 ms when the configured value cannot be parsed. The bound is measured
        // from start, so the reflection work below counts against it.
        int timeout = 5000;
        try {
            timeout = MicroServiceConfig.getAlibabaDubboClientChanelCloseWait();
        }catch (final NumberFormatException e) {
        }
        final long start = System.currentTimeMillis();

        final Class HeaderExchangeChannelClass = (Class) target.getClass();
        try {
            final Field closed = HeaderExchangeChannelClass.getDeclaredField("closed");
            closed.setAccessible(true);
            final Boolean closedBool = (Boolean) closed.get(target);
            // A target already marked closed returns at once, so a repeated close neither waits
            // nor logs timing.
            if(closedBool.booleanValue()) {
                return;
            }
            // The flag is set before the wait, so a later close of the same target stops at the
            // check above.
            closed.set(target, true);

            final Field channelField = HeaderExchangeChannelClass.getDeclaredField("channel");
            channelField.setAccessible(true);
            final Channel channel = (Channel) channelField.get(target);

            // The field is read through NettyClient's declaration, so the wrapped channel must be
            // a NettyClient or a subclass. Otherwise the get throws and the catch logs it.
            final Field jbossChannelField = NettyClient.class.getDeclaredField("channel");
            jbossChannelField.setAccessible(true);

            final Object channelObj = jbossChannelField.get(channel);

            if(channelObj == null) {
                LOGGER.warn("agent enhance before channel close cost for " + (System.currentTimeMillis() - start) + "ms, due to channelObj is null");
                return;
            }

            if(ShutDownContext.AlibabaDubboReadOnlyChannelMap.get(channelObj) != null) {
                // wait for pending futures on this channel until the timeout passes
                while ( DefaultFuture.hasFuture(channel) && (System.currentTimeMillis() - start) < timeout) {
                    // Polls every 10 ms. With the default 5000 ms wait, that is at most about 500
                    // checks before giving up.
                    Thread.sleep(10);
                }
                LOGGER.warn("wait for " + (System.currentTimeMillis() - start) + "ms");
                // The entry is removed whether the wait ended because the futures drained or
                // because time ran out.
                ShutDownContext.AlibabaDubboReadOnlyChannelMap.remove(channelObj);
            }

            LOGGER.warn("agent enhance before channel close cost for " + (System.currentTimeMillis() - start) + "ms");
        }catch (final Throwable e) {
            LOGGER.warn(e.getMessage(), e);
        }
    }

    @Override
    public void after(final Object target, final Object[] args, final Object result, final Throwable throwable) {
        LOGGER.warn("HandlerExchangeChannel close " + target);
    }
}
