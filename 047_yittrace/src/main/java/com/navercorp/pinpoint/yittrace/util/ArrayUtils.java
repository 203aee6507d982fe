package com.navercorp.pinpoint.yittrace.util;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

public class ArrayUtils {

    /**
     * A stream over the bytes between the buffer's position and limit. The buffer itself is not
     * moved.
     */
    public static ByteArrayInputStream transformInputStream(ByteBuffer byteBuffer) {
        if (byteBuffer.hasArray()) {
            return new ByteArrayInputStream(byteBuffer.array(), byteBuffer.arrayOffset() + byteBuffer.position(), byteBuffer.remaining());
        }
        byte[] bytes = new byte[byteBuffer.remaining()];
        byteBuffer.duplicate().get(bytes);
        return new ByteArrayInputStream(bytes);
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
