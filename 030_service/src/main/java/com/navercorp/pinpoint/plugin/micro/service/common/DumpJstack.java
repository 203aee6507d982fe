/*
 * Writes a jstack-like dump of every thread to a timestamped file. dumpJStack first applies a
 * ten-minute rate limit through the shared lastDump time. It then starts a daemon thread that
 * turns each ThreadInfo into text with format and appends it to the file. An IOException is logged
 * and never reaches the caller.
 */
package com.navercorp.pinpoint.plugin.micro.service.common;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceCommonUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the stacks of all threads to dubbo.application.dump.directory (default: user.home) as
 * Dubbo_JStack.log.&lt;time&gt;, at most once in ten minutes, off the calling thread.
 */
public class DumpJstack {
    private static final PLogger LOGGER = PLoggerFactory.getLogger(DumpJstack.class);
    private static final long INTERVAL = 10 * 60 * 1000L;
    private static volatile long lastDump = 0;

    public static void dumpJStack() {
        long now = System.currentTimeMillis();
        // The check and the update share one lock, so of several callers within an interval only
        // one dumps. lastDump is set before the write, so a failed write still counts. After a
        // dump at minute 0, a call at minute 9 returns and one at minute 10 dumps.
        synchronized (DumpJstack.class) {
            if (lastDump != 0 && now - lastDump < INTERVAL) {
                return;
            }
            lastDump = now;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Falls back to the user's home directory when the system parameter is not given.
                String dir = MicroServiceCommonUtil.getSystemParameter("dubbo.application.dump.directory", System.getProperty("user.home"));
                File file = new File(dir, "Dubbo_JStack.log." + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()));
                try (OutputStream out = new FileOutputStream(file)) {
                    // Both flags request locked monitors and synchronizers, which the "locked"
                    // lines and the synchronizer section in format rely on.
                    for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
                        out.write(format(info).getBytes(StandardCharsets.UTF_8));
                    }
                    LOGGER.warn("dumped thread stacks to " + file);
                } catch (IOException e) {
                    LOGGER.error("cannot dump thread stacks to " + file, e);
                }
            }
        }, "micro-service-dump-jstack");
        // Daemon, so a slow dump never keeps the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    private static String format(ThreadInfo info) {
        StringBuilder sb = new StringBuilder();
        // Header line: quoted name, id and state, followed by the awaited lock and its owner when
        // they are known.
        sb.append('"').append(info.getThreadName()).append("\" Id=").append(info.getThreadId()).append(' ').append(info.getThreadState());
        if (info.getLockName() != null) {
            sb.append(" on ").append(info.getLockName());
        }
        if (info.getLockOwnerName() != null) {
            sb.append(" owned by \"").append(info.getLockOwnerName()).append("\" Id=").append(info.getLockOwnerId());
        }
        sb.append('\n');
        StackTraceElement[] trace = info.getStackTrace();
        for (int i = 0; i < trace.length; i++) {
            sb.append("\tat ").append(trace[i]).append('\n');
            // The lock being waited on belongs to the top frame only, so it is printed right after
            // frame 0.
            if (i == 0 && info.getLockInfo() != null) {
                sb.append("\t-  waiting on ").append(info.getLockInfo()).append('\n');
            }
            for (MonitorInfo mi : info.getLockedMonitors()) {
                // Each monitor is printed under the frame index that matches its recorded stack
                // depth.
                if (mi.getLockedStackDepth() == i) {
                    sb.append("\t-  locked ").append(mi).append('\n');
                }
            }
        }
        LockInfo[] locks = info.getLockedSynchronizers();
        if (locks.length > 0) {
            // Ownable synchronizers have no frame, so they are listed after the whole stack.
            sb.append("\n\tNumber of locked synchronizers = ").append(locks.length).append('\n');
            for (LockInfo li : locks) {
                sb.append("\t- ").append(li).append('\n');
            }
        }
        sb.append('\n');
        return sb.toString();
    }
}
