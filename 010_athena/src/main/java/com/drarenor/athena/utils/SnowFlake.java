/*
 * Hands out 64-bit ids from one shared instance. newId is synchronized and packs the elapsed
 * milliseconds, the worker number and a per-millisecond counter into one value.
 */
package com.drarenor.athena.utils;

/**
 * Twitter-style snowflake ids: 41 bits of milliseconds since 2020-01-01, 10 bits of worker, 12 bits
 * of sequence.
 */
public class SnowFlake {
    private static final long EPOCH = 1577836800000L;
    private static final long SEQUENCE_MASK = (1L << 12) - 1;
    /**
     * The worker id comes from the system property snowflake.worker (default 1) and is masked to
     * 10 bits, so 1025 becomes 1.
     */
    private static final SnowFlake INSTANCE = new SnowFlake(Long.getLong("snowflake.worker", 1L) & 1023);

    private final long workerId;
    private long lastTimestamp = -1L;
    private long sequence = 0L;

    private SnowFlake(long workerId) {
        this.workerId = workerId;
    }

    public static SnowFlake getInstance() {
        return INSTANCE;
    }

    public synchronized long newId() {
        long now = System.currentTimeMillis();
        // A clock that went backwards is treated as still at the last timestamp, so the counter
        // keeps rising instead of repeating ids.
        if (now < lastTimestamp) {
            now = lastTimestamp;
        }
        if (now == lastTimestamp) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                while (now <= lastTimestamp) {
                    now = System.currentTimeMillis();
                }
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = now;
        return ((now - EPOCH) << 22) | (workerId << 12) | sequence;
    }
}
