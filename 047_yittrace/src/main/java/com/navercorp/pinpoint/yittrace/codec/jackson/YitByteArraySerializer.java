/*
 * Jackson serializer that writes a byte array as a single JSON string built by
 * Bytes.toStringBinary, rather than as Jackson's default base64 text.
 */
package com.navercorp.pinpoint.yittrace.codec.jackson;

import com.fasterxml.jackson.yittrace.core.JsonGenerator;
import com.fasterxml.jackson.yittrace.databind.JsonSerializer;
import com.fasterxml.jackson.yittrace.databind.SerializerProvider;
import com.navercorp.pinpoint.yittrace.util.Bytes;

import java.io.IOException;

/**
 * Writes byte[] as the printable string form that YitByteArrayDeserializer reads back.
 */
public class YitByteArraySerializer extends JsonSerializer<byte[]> {

    @Override
    public void serialize(byte[] value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // The string form comes entirely from Bytes.toStringBinary; changing it changes what the
        // reading side must parse.
        gen.writeString(Bytes.toStringBinary(value));
    }
}
