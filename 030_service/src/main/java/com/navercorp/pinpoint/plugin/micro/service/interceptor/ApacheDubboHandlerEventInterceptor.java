/*
 * Records the raw transport channel behind each Dubbo channel whose incoming request carries the
 * string "R" as its data, putting it into the shared ShutDownContext read-only channel map so
 * shutdown code can find those channels later. Only after() does any work. It reads the private
 * "channel" field from the netty4 NettyChannel class, or from the older netty NettyChannel class
 * if that fails, on the Dubbo channel in the first argument. Two flags remember across calls which
 * transport resolved. Once neither class resolves, every later call only logs an error and
 * returns. The map is capped at a configured maximum size.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.Field;

import org.apache.dubbo.remoting.exchange.Request;

/**
 * Collects the netty channels that received a read-only event.
 */
public class ApacheDubboHandlerEventInterceptor implements AroundInterceptor {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());
    /**
     * Shared value for every entry, since the map is used as a set keyed by channel object.
     */
    private Object placeHolder = new Object();

    /**
     * Starts true so netty4 is tried first, and turns false for good after one failed netty4
     * lookup, so later calls go straight to the older transport.
     */
    private boolean isNetty4 = true;
    /**
     * Set once both lookups have failed, which turns every later after() into an error log.
     */
    private boolean notNetty = false;

    @Override
    public void before(Object target, Object[] args) {
    }


    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        //args : channel, message
        if (notNetty) {
            LOGGER.error("only support netty on remote.");
            return;
        }
        Request req = (Request) args[1];
        try {
            // Requests whose data is null or anything other than "R" are ignored.
            if (req.getData() != null && req.getData().equals("R")) {
                Field channel = null;
                if (isNetty4) {
                    //netty4
                    try {
                        // Loaded through the thread context class loader, where the application's
                        // Dubbo transport classes are looked up.
                        Class nettyChannel = ClassLoadUtils.loadClass(Thread.currentThread().getContextClassLoader(), "org.apache.dubbo.remoting.transport.netty4.NettyChannel");
                        channel = nettyChannel.getDeclaredField("channel");
                        channel.setAccessible(true);
                        isNetty4 = true;
                    } catch (Throwable t) {
                        isNetty4 = false;
                        LOGGER.warn("get Handler netty4 channel error:" + t.getMessage(), t);
                    }
                }
                // Reached right after a netty4 failure in this same call, and directly on every
                // later call.
                if (!isNetty4) {
                    try {
                        //netty
                        Class nettyChannel = ClassLoadUtils.loadClass(Thread.currentThread().getContextClassLoader(), "org.apache.dubbo.remoting.transport.netty.NettyChannel");
                        channel = nettyChannel.getDeclaredField("channel");
                        channel.setAccessible(true);
                    } catch (Throwable t) {
                        LOGGER.warn("get Handler netty channel error:" + t.getMessage(), t);
                        notNetty = true;
                        return;
                    }
                }

                // Reads the wrapped transport channel out of the Dubbo channel wrapper in args[0].
                Object channelObj = channel.get(args[0]);
                // Once the map holds the configured maximum, new channels are not recorded, but
                // existing entries stay; for example, with a maximum of 100 and 100 entries, a new
                // channel is skipped. Putting a channel that is already present leaves the size
                // unchanged.
                if (ShutDownContext.ApacheDubboReadOnlyChannelMap.size() < MicroServiceConfig.getDubboShutdownChannelMapMaxSize()) {
                    ShutDownContext.ApacheDubboReadOnlyChannelMap.put(channelObj, placeHolder);
                    LOGGER.warn("channel :{} received readOnly event, total number of channels collected: " + ShutDownContext.ApacheDubboReadOnlyChannelMap.size(), channelObj);
                }
            }
        } catch (Throwable t) {
            // Reflection and map failures are logged here and not rethrown to the intercepted
            // handler.
            LOGGER.warn(t.getMessage(), t);
        }
    }
}
