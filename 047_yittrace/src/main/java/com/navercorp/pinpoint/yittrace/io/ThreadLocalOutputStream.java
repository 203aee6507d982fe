/*
 * Hands each thread its own CacheByteArrayOutputStream, created lazily with an initial size of
 * 1024, and resets it before every return so callers start from an empty stream.
 */
package com.navercorp.pinpoint.yittrace.io;

public class ThreadLocalOutputStream {

    private final ThreadLocal<CacheByteArrayOutputStream> localBuffer;

    public ThreadLocalOutputStream() {
        this.localBuffer = ThreadLocal.withInitial(() -> new CacheByteArrayOutputStream(1024));
    }

    public CacheByteArrayOutputStream resetBuffer() {
        final CacheByteArrayOutputStream cacheByteArrayOutputStream = localBuffer.get();
        cacheByteArrayOutputStream.reset();
        return cacheByteArrayOutputStream;
    }
}
