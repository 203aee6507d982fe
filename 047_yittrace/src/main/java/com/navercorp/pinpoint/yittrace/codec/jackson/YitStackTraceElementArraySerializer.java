/*
 * Writes a stack trace as a JSON array holding at most its first ten frames; the body mapper uses
 * it for the stackTrace property of throwables. The typed variant wraps the same array in the type
 * id Jackson asks for when type information is required.
 */
package com.navercorp.pinpoint.yittrace.codec.jackson;

import com.fasterxml.jackson.yittrace.core.JsonGenerator;
import com.fasterxml.jackson.yittrace.core.JsonToken;
import com.fasterxml.jackson.yittrace.core.type.WritableTypeId;
import com.fasterxml.jackson.yittrace.databind.JsonSerializer;
import com.fasterxml.jackson.yittrace.databind.SerializerProvider;
import com.fasterxml.jackson.yittrace.databind.jsontype.TypeSerializer;

import java.io.IOException;

public class YitStackTraceElementArraySerializer extends JsonSerializer<StackTraceElement[]> {

    @Override
    public void serialize(StackTraceElement[] value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        writeStackTraceElementArray(value, gen);
    }

    @Override
    public void serializeWithType(StackTraceElement[] value, JsonGenerator gen, SerializerProvider serializers, TypeSerializer typeSer) throws IOException {
        // The prefix and suffix must bracket the array so that a reader finds the type id around
        // exactly this value.
        WritableTypeId typeIdDef = typeSer.writeTypePrefix(gen, typeSer.typeId(value, JsonToken.VALUE_EMBEDDED_OBJECT));
        writeStackTraceElementArray(value, gen);
        typeSer.writeTypeSuffix(gen, typeIdDef);
    }

    private void writeStackTraceElementArray(StackTraceElement[] value, JsonGenerator gen) throws IOException {
        gen.writeStartArray();
        // A 25-frame trace writes frames 0 to 9, a 3-frame trace writes all 3, and an empty array
        // writes [].
        for (int i = 0; i < value.length && i < 10; i++) {
            gen.writeObject(value[i]);
        }
        gen.writeEndArray();
    }
}
