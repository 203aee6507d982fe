package com.navercorp.pinpoint.yittrace.io;

import java.io.ByteArrayOutputStream;

/**
 * A byte stream kept per thread and reused after reset().
 */
public class CacheByteArrayOutputStream extends ByteArrayOutputStream {

    public CacheByteArrayOutputStream(int size) {
        super(size);
    }
}
