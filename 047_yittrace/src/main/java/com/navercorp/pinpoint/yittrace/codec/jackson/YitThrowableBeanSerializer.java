/*
 * Fits the frame-limiting serializer to the stackTrace property of throwable bean serializers. The
 * body mapper's serializer modifier calls trySetThrowableStackTraceSerializer for each bean
 * serializer Jackson builds. A temporary instance built from that serializer exposes its property
 * writers, and the change is made on those writers, so Jackson keeps using the serializer it
 * built.
 */
package com.navercorp.pinpoint.yittrace.codec.jackson;

import com.fasterxml.jackson.yittrace.databind.BeanDescription;
import com.fasterxml.jackson.yittrace.databind.JsonSerializer;
import com.fasterxml.jackson.yittrace.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.yittrace.databind.ser.BeanSerializer;
import com.fasterxml.jackson.yittrace.databind.ser.std.BeanSerializerBase;

public class YitThrowableBeanSerializer extends BeanSerializer {

    private final static YitStackTraceElementArraySerializer THROWABLE_STACK_TRACE_SERIALIZER = new YitStackTraceElementArraySerializer();

    BeanSerializerBase src;

    protected YitThrowableBeanSerializer(BeanSerializerBase src) {
        super(src);
        this.src = src;
    }

    public void setStackTraceSerializer() {
        for (BeanPropertyWriter prop : this._props) {
            // Both the element type and the name must match, so another StackTraceElement[] field
            // keeps its default serializer.
            if (StackTraceElement[].class.isAssignableFrom(prop.getType().getRawClass())
                    && "stackTrace".equals(prop.getName())) {
                prop.assignSerializer((JsonSerializer) THROWABLE_STACK_TRACE_SERIALIZER);
            }
        }
    }

    public static void trySetThrowableStackTraceSerializer(BeanDescription beanDesc, JsonSerializer<?> serializer) {
        if (Throwable.class.isAssignableFrom(beanDesc.getBeanClass()) && serializer instanceof BeanSerializerBase) {
            new YitThrowableBeanSerializer((BeanSerializerBase) serializer).setStackTraceSerializer();
        }
    }
}
