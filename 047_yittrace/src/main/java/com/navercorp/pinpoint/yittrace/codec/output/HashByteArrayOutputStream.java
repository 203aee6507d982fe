/*
 * Computes a rolling hash and a byte count over everything written without storing any data;
 * super(0) allocates an empty array that is never filled. The hash starts at 1 and applies result
 * = 31 * result + value, the same formula as Arrays.hashCode.
 */
package com.navercorp.pinpoint.yittrace.codec.output;

import java.io.ByteArrayOutputStream;

/**
 *  hash byte  base시 buff에 data 복사가 일어나지 않게  byte[] b는 참조제외,   hash 계산을 따로 구한다.
 */
public class HashByteArrayOutputStream extends ByteArrayOutputStream {

    int size = 0;
    int result = 1;

    public HashByteArrayOutputStream() {
        super(0);
    }

    public int getSize() {
        return size;
    }

    public int getResult() {
        return result;
    }

    @Override
    public void write(int b) {
        size++;
        result = 31 * result + b;
    }

    @Override
    public void write(byte b[], int off, int len) {
        int endOff = off + len;
        // endOff is clamped to the array length, but size still grows by the full len.
        if (b.length < endOff) {
            endOff = b.length;
        }
        for (int i = off; i < endOff; i++) {
            result = 31 * result + b[i];
        }
        size = size + len;
    }

}
