package com.navercorp.pinpoint.common.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names threads threadName + "-" + number, starting at 1.
 */
public class PinpointThreadFactory implements ThreadFactory {

    private final String threadName;
    private final boolean daemon;
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public PinpointThreadFactory(String threadName, boolean daemon) {
        this.threadName = threadName;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, threadName + "-" + threadNumber.getAndIncrement());
        thread.setDaemon(daemon);
        return thread;
    }
}
