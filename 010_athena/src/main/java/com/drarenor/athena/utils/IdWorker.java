package com.drarenor.athena.utils;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

/**
 * Numeric ids. nextId is a snowflake id; nextIntId counts up from the seconds since 2020-01-01 at
 * start, so ids stay unique across restarts while fewer than one is drawn per second on average.
 */
@Component
public class IdWorker {
    private static final long EPOCH_SECONDS = 1577836800L;

    private final AtomicInteger intSequence = new AtomicInteger((int) (System.currentTimeMillis() / 1000 - EPOCH_SECONDS));

    public long nextId() {
        return SnowFlake.getInstance().newId();
    }

    public int nextIntId() {
        return intSequence.incrementAndGet();
    }
}
