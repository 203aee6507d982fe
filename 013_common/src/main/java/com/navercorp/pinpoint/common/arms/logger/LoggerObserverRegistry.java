package com.navercorp.pinpoint.common.arms.logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Subject to register, unregister, and notify observers on receiving messages.
 * 
 */
public class LoggerObserverRegistry {

    private final static ConcurrentMap<String, LoggerObserver> registry = new ConcurrentHashMap<>();
    /**
     * Holds entries logged before any observer registers. It is set to null after the first flush,
     * so entries are buffered only once.
     */
    private volatile static List<LogEntry> tempBuffer = Collections.synchronizedList(new ArrayList<LogEntry>(2100));

    /**
     * Notify action to all observers
     */
    public static void notify(BaseContext line, LogLevel level) {
        if (registry.isEmpty()) {
            // prevent OOM; the buffer is gone once it has been flushed
            List<LogEntry> buffer = tempBuffer;
            // Caps the buffer at 2000 entries and keeps only levels that calLOGLEVEL ranks below
            // DEBUG. All other entries are dropped.
            if ((buffer != null) && (buffer.size() < 2000) && (ArmsLogger.calLOGLEVEL(level.name()) < ArmsLogger.calLOGLEVEL("DEBUG"))) {
                synchronized (buffer) {
                    if (tempBuffer == buffer) {
                        buffer.add(new LogEntry(line, level));
                    } else {
                        // flushed meanwhile by a first observer: hand the entry to the observers
                        for (LoggerObserver observer : registry.values()) {
                            observer.observe(line, level);
                        }
                    }
                }
            }
        } else {
            // Buffered entries are replayed before the current one, so observers receive them in
            // the order they were logged.
            if ((tempBuffer != null) && (tempBuffer != null)) {
                flushBuffer();
            }
            for (LoggerObserver observer : registry.values()) {
                observer.observe(line, level);
            }
        }
    }

    /**
     * Notify action to all observers
     */
    public static void notify(String log, String logType) {
        if (registry.isEmpty()) {
            // prevent OOM; the buffer is gone once it has been flushed
            List<LogEntry> buffer = tempBuffer;
            if ((buffer != null) && (buffer.size() < 2000)) {
                synchronized (buffer) {
                    if (tempBuffer == buffer) {
                        buffer.add(new LogEntry(log, logType));
                    } else {
                        // flushed meanwhile by a first observer: hand the entry to the observers
                        for (LoggerObserver observer : registry.values()) {
                            observer.observeCustomLog(log, logType);
                        }
                    }
                }
            }
        } else {
            if (tempBuffer != null) {
                flushBuffer();
            }
            for (LoggerObserver observer : registry.values()) {
                observer.observeCustomLog(log, logType);
            }
        }
    }

    public static void flushBuffer() {
        // The lock ensures the replay and the null-out happen once, even when several threads
        // flush at the same time.
        synchronized (LoggerObserverRegistry.class) {
            List<LogEntry> buffer = tempBuffer;
            if (buffer != null) {
                synchronized (buffer) {
                    for (LogEntry entry : buffer) {
                        for (LoggerObserver observer : registry.values()) {
                            if (entry.getLevel() == null) {//custom log
                                observer.observeCustomLog(entry.getCustomLog(), entry.getLogType());
                            } else {
                                observer.observe(entry.getLine(), entry.getLevel());
                            }
                        }
                    }
                    // After this, notify never buffers again. If every observer is later unregistered,
                    // new entries are dropped.
                    tempBuffer = null;
                }
            }
        }
    }

    /**
     * Register observer
     */
    public static void register(String name, LoggerObserver observer) {
        // Registering a second observer under the same name has no effect; the first observer
        // stays.
        registry.putIfAbsent(name, observer);
    }

    /**
     * Remove observer
     */
    public static void unregister(String name) {
        registry.remove(name);
    }

}
