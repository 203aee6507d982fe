package com.navercorp.pinpoint.yittrace.replay.specific;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Exact replay key: a 20-byte digest of an event's meta. Its hash code depends on the bytes alone,
 * so it is the same in every JVM and may be stored.
 */
public class HashKey {

    private static final int KEY_BODY_SIZE = 20;

    private final byte[] body;

    public HashKey(byte[] body) {
        if (body == null || body.length != KEY_BODY_SIZE) {
            throw new IllegalArgumentException("HashKey body must be " + KEY_BODY_SIZE + " bytes");
        }
        this.body = body;
    }

    public static int getKeyBodySize() {
        return KEY_BODY_SIZE;
    }

    public static HashKey read(ByteBuffer byteBuffer) {
        byte[] body = new byte[KEY_BODY_SIZE];
        byteBuffer.get(body);
        return new HashKey(body);
    }

    public void write(ByteBuffer byteBuffer) {
        byteBuffer.put(body);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HashKey)) return false;
        return Arrays.equals(body, ((HashKey) o).body);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(body);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("HashKey{");
        for (byte b : body) {
            sb.append(String.format("%02x", b));
        }
        return sb.append('}').toString();
    }
}
