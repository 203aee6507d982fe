package com.navercorp.pinpoint.yittrace.io;

import java.nio.ByteBuffer;

public class ThreadLocalByteBuffer {

    private final ThreadLocal<ByteBuffer> localBuffer;

    public ThreadLocalByteBuffer(final int size) {
        this.localBuffer = ThreadLocal.withInitial(() -> ByteBuffer.allocate(size));
    }

    public ByteBuffer reset() {
        final ByteBuffer byteBuffer = localBuffer.get();
        // The position and limit are reset; bytes left from this thread's last use
        // remain.
        byteBuffer.clear();
        return byteBuffer;
    }
}
