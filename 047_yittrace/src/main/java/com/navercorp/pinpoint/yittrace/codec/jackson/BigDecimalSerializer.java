package com.navercorp.pinpoint.yittrace.codec.jackson;

import com.fasterxml.jackson.yittrace.core.JsonGenerator;
import com.fasterxml.jackson.yittrace.databind.JsonSerializer;
import com.fasterxml.jackson.yittrace.databind.SerializerProvider;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Writes BigDecimal as its plain string, so no digits are lost to a double.
 */
public class BigDecimalSerializer extends JsonSerializer<BigDecimal> {

    @Override
    public void serialize(BigDecimal value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeString(value.toPlainString());
    }
}
