/*
 * A ByteArrayOutputStream whose array never grows. Writes past capacity are dropped, but
 * expectSize still counts every byte offered, so a caller can compare it with the count to detect
 * truncation and learn the full length needed.
 */
package com.navercorp.pinpoint.yittrace.codec.output;

import java.io.ByteArrayOutputStream;

public class FixedByteArrayOutputStream extends ByteArrayOutputStream {

    private final int maxSize;
    private int expectSize = 0;

    public FixedByteArrayOutputStream(int size) {
        super(size);
        this.maxSize = size;
    }

    /**
     * Returns the internal array, not a copy; only the first count bytes hold written data.
     */
    public byte[] getBuff() {
        return this.buf;
    }

    @Override
    public void write(int b) {
        if (count + 1 <= buf.length) {
            // only write while the buffer has room; it never grows
            super.write(b);
        }
        // Counted even when the byte was dropped.
        expectSize = expectSize + 1;
    }

    @Override
    public synchronized void reset() {
        expectSize = 0;
        super.reset();
    }

    /**
     * Both counters get the same value, so any overflow recorded earlier in expectSize is
     * discarded.
     */
    public void setCount(int count) {
        this.count = count;
        this.expectSize = count;
    }

    /**
     * Once this is true, writes only grow expectSize.
     */
    public boolean isFull() {
        return buf.length == count;
    }

    public int getExpectSize() {
        return expectSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    @Override
    public void write(byte b[], int off, int len) {
        expectSize = expectSize + len;
        // Example: capacity 8, count 6, len 5: only 2 bytes are copied, count becomes 8, and
        // expectSize grows by 5.
        if (count + len > buf.length) {
            // No room left at all, so the whole write is dropped.
            if (count >= buf.length) {
                return;
            }
            super.write(b, off, buf.length - count);
        } else {
            super.write(b, off, len);
        }
    }

}
