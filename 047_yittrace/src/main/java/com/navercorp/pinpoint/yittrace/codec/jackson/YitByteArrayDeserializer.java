/*
 * Reads byte arrays for the meta and body mappers from a JSON string decoded by
 * Bytes.toBytesBinary; it is registered next to YitByteArraySerializer.
 */
package com.navercorp.pinpoint.yittrace.codec.jackson;

import com.fasterxml.jackson.yittrace.core.JsonParser;
import com.fasterxml.jackson.yittrace.core.JsonProcessingException;
import com.fasterxml.jackson.yittrace.core.JsonToken;
import com.fasterxml.jackson.yittrace.databind.DeserializationContext;
import com.fasterxml.jackson.yittrace.databind.JsonDeserializer;
import com.navercorp.pinpoint.yittrace.util.Bytes;

import java.io.IOException;

public class YitByteArrayDeserializer extends JsonDeserializer<byte[]> {

    @Override
    public byte[] deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        JsonToken t = p.getCurrentToken();
        if (t == JsonToken.VALUE_STRING) {
            String value = p.getText();
            return value == null ? null : Bytes.toBytesBinary(value);
        }

        // Any other token, such as a JSON array of numbers, fails with an unchecked exception
        // rather than a Jackson mapping exception.
        throw new RuntimeException(String.format("CurrentToken(%s) must be JsonToken.VALUE_STRING ('%s' -> byte[]) fail ", t, p.getText()));
    }
}
