/*
 * Supplies fixed-capacity output streams sized by buffersize. The default getOutputBuffer caches
 * one stream per thread and returns it on later calls, while CREATE_NEW_BYTE_OUTPUT builds a fresh
 * stream on every call. remove clears this thread's cached stream.
 */
package com.navercorp.pinpoint.yittrace.codec.output;

/**
 * Hands out a per-thread reusable output buffer.
 */
public class ByteOutputStreamBuffer {

    /**
     * Nothing is stored in the thread-local here, so each call allocates a new stream of the
     * current buffersize.
     */
    public static final ByteOutputStreamBuffer CREATE_NEW_BYTE_OUTPUT = new ByteOutputStreamBuffer() {
        @Override
        public FixedByteArrayOutputStream getOutputBuffer() {
            return new FixedByteArrayOutputStream(getBuffersize());
        }
    };

    /**
     * Static, so every instance used on a thread shares one cached stream. Its capacity is set by
     * whichever instance created it first, and a later setBuffersize does not resize it.
     */
    private static ThreadLocal<FixedByteArrayOutputStream> threadLocal = new ThreadLocal<>();
    /**
     * 524288 bytes is 512 * 1024.
     */
    private int buffersize = 524288;

    public ByteOutputStreamBuffer() {
    }


    public void setBuffersize(int buffersize) {
        // Zero or negative sizes are ignored and the previous value is kept.
        if (buffersize <= 0) {
            return;
        }
        this.buffersize = buffersize;
    }

    public void remove() {
        threadLocal.remove();
    }

    public FixedByteArrayOutputStream getOutputBuffer() {
        final FixedByteArrayOutputStream recordByteArrayOutputStream = threadLocal.get();
        if (recordByteArrayOutputStream != null) {
            return recordByteArrayOutputStream;
        }
        final FixedByteArrayOutputStream newRecordByteArrayOutputStream = new FixedByteArrayOutputStream(buffersize);
        threadLocal.set(newRecordByteArrayOutputStream);
        return newRecordByteArrayOutputStream;
    }

    public int getBuffersize() {
        return buffersize;
    }
}
