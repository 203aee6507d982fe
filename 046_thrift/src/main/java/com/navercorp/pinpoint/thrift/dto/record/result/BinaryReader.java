package com.navercorp.pinpoint.thrift.dto.record.result;

import java.nio.ByteBuffer;

public final class BinaryReader {

    private BinaryReader() {
    }

    /**
     * A new buffer over the event bytes each call: readers move its position and limit, and the
     * struct's own bytes stay as they are.
     */
    public static ByteBuffer getByteBuffer(TRecordBinary tRecordBinary) {
        return ByteBuffer.wrap(tRecordBinary.getData());
    }
}
