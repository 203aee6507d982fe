/*
 * Reads and writes PerpetualData.Value through the shared Jackson ObjectMapper from JacksonUtils.
 * Both readers target the class reported by PerpetualData.VALUE_FACTORY_INSTANCE.getType().
 */
package com.dorsavex.trace.yittrace.replay.datasource.codec;

import com.navercorp.pinpoint.yittrace.codec.jackson.JacksonUtils;
import com.dorsavex.trace.yittrace.replay.datasource.modle.PerpetualData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PerpetualDataValueCodec {

    /**
     * Writes into the caller's stream and leaves it open for the caller to read out.
     */
    public static void serialize(PerpetualData.Value value, ByteArrayOutputStream to) throws IOException {
        JacksonUtils.getObjectMapper().writeValue(to, value);
    }

    public static PerpetualData.Value deserialize(InputStream inputStream) throws IOException {
        return JacksonUtils.getObjectMapper().readValue(inputStream, PerpetualData.VALUE_FACTORY_INSTANCE.getType());
    }

    /**
     * Decodes only len bytes starting at offset, so a slice of a larger buffer can be read without
     * copying it.
     */
    public static PerpetualData.Value deserialize(byte[] value, int offset, int len) throws IOException {
        return JacksonUtils.getObjectMapper().readValue(new ByteArrayInputStream(value, offset, len), PerpetualData.VALUE_FACTORY_INSTANCE.getType());
    }

}
