/*
 * Records the type argument of an anonymous subclass, so that a decoder can target a full generic
 * type.
 */
package com.navercorp.pinpoint.yittrace.junit.repeater.aide;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a generic type for decoding: {@code new TypeReference<List<String>>() {}}.
 */
public abstract class TypeReference<T> {

    private final Type type;

    protected TypeReference() {
        Type superClass = getClass().getGenericSuperclass();
        if (!(superClass instanceof ParameterizedType)) {
            throw new IllegalArgumentException("TypeReference must be created with a type argument");
        }
        // For new TypeReference<List<String>>() {} this is List<String>, with its own type
        // argument kept.
        this.type = ((ParameterizedType) superClass).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
