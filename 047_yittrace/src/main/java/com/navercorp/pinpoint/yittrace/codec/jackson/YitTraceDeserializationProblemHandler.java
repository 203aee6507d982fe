/*
 * Lets the mappers read classes that have no constructor Jackson can use. When Jackson reports a
 * missing instantiator, list and set types get an empty ArrayList or HashSet. Any other class is
 * allocated through Unsafe without running a constructor, then filled by a deserializer that
 * updates the existing instance. Deserializers are cached per JavaType in a concurrent map because
 * the static mapper, and so its handler, is shared across threads.
 */
package com.navercorp.pinpoint.yittrace.codec.jackson;

import com.fasterxml.jackson.yittrace.core.JsonParser;
import com.fasterxml.jackson.yittrace.databind.DeserializationContext;
import com.fasterxml.jackson.yittrace.databind.JavaType;
import com.fasterxml.jackson.yittrace.databind.JsonDeserializer;
import com.fasterxml.jackson.yittrace.databind.JsonMappingException;
import com.fasterxml.jackson.yittrace.databind.deser.DeserializationProblemHandler;
import com.fasterxml.jackson.yittrace.databind.deser.ValueInstantiator;
import com.fasterxml.jackson.yittrace.databind.type.TypeFactory;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Unsafe;

public class YitTraceDeserializationProblemHandler extends DeserializationProblemHandler {
    private final static Logger LOGGER = LoggerFactory.getLogger(YitTraceDeserializationProblemHandler.class.getName());

    private final Field field;
    private final Unsafe unsafe;

    private final TypeFactory typeFactory;

    private final Map<JavaType, JsonDeserializer<Object>> jsonDeserializerMap = new ConcurrentHashMap<>();

    /**
     * Both checked exceptions propagate, so JacksonUtils can log them and leave the handler off.
     */
    public YitTraceDeserializationProblemHandler(TypeFactory typeFactory) throws NoSuchFieldException, IllegalAccessException {
        this.typeFactory = typeFactory;
        this.field = Unsafe.class.getDeclaredField("theUnsafe");
        this.field.setAccessible(true);
        this.unsafe = (Unsafe) field.get(null);
    }

    /**
     * A failed lookup is logged and maps to null, which computeIfAbsent does not store, so the
     * next call tries again.
     */
    private JsonDeserializer<Object> getOrCreate(DeserializationContext ctxt, Class<?> instClass, ValueInstantiator valueInsta) {
        JsonDeserializer<Object> jsonDeserializer = jsonDeserializerMap.get(instClass);
        if (jsonDeserializer != null) {
            return jsonDeserializer;
        }
        final JavaType javaType = getJavaType(instClass, valueInsta);
        return jsonDeserializerMap.computeIfAbsent(javaType, aClass -> {
            try {
                return ctxt.findNonContextualValueDeserializer(javaType);
            } catch (JsonMappingException e) {
                LOGGER.error("can not found JsonDeserializer for Class({})", instClass.getName(), e);
                return null;
            }
        });
    }

    @Override
    public Object handleMissingInstantiator(DeserializationContext ctxt, Class<?> instClass, ValueInstantiator valueInsta, JsonParser p, String msg) throws IOException {
        try {
            // Checked in this order, so a class implementing both List and Set becomes an
            // ArrayList.
            if (List.class.isAssignableFrom(instClass)) {
                return new ArrayList<>();
            } else if (Set.class.isAssignableFrom(instClass)) {
                return new HashSet<>();
            } else {
                // Fields start at zero or null because no constructor or field initializer runs.
                Object value = this.unsafe.allocateInstance(getRawClass(instClass, valueInsta));
                ThrowableFieldUtils.tryInitForThrowable(value);
                JsonDeserializer<Object> jsonDeserializer = getOrCreate(ctxt, instClass, valueInsta);
                if (jsonDeserializer == null) {
                    // A direct lookup, so a failure here throws its mapping exception to the
                    // caller instead of returning null.
                    jsonDeserializer = ctxt.findNonContextualValueDeserializer(getJavaType(instClass, valueInsta));
                }
                // The three-argument form fills the object already allocated, so it does not ask
                // for another instance and reach this handler again.
                jsonDeserializer.deserialize(p, ctxt, value);
                return value;
            }
        } catch (InstantiationException e) {
            LOGGER.error("can allocateInstance for Class({})", instClass.getName(), e);
            // For example an abstract class cannot be allocated; the base handler's answer is
            // returned, so Jackson reports its usual error.
            return super.handleMissingInstantiator(ctxt, instClass, valueInsta, p, msg);
        }
    }

    /**
     * Prefers the instantiator's value class when one is known, so allocation and deserializer
     * lookup use the same class.
     */
    private Class<?> getRawClass(Class<?> instClass, ValueInstantiator valueInsta) {
        if (valueInsta == null || valueInsta.getValueClass() == null) {
            return instClass;
        }
        return valueInsta.getValueClass();
    }

    private JavaType getJavaType(Class<?> instClass, ValueInstantiator valueInsta) {
        return typeFactory.constructType(getRawClass(instClass, valueInsta));
    }
}
