/*
 * Reads metas, bodies and arbitrary objects back from a ByteBuffer; for an arbitrary object the
 * caller passes an ObjectFactory for the target type.
 */
package com.navercorp.pinpoint.yittrace.codec;

import com.navercorp.pinpoint.yittrace.record.result.RecordEventBody;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface ObjectDecoder {

    RecordEventMeta decoderMeta(ByteBuffer byteBuffer) throws IOException;

    RecordEventBody decoderBody(ByteBuffer byteBuffer) throws IOException;

    <T> T decoderFrom(ByteBuffer byteBuffer, ObjectFactory<T> objectFactory) throws IOException;
}
