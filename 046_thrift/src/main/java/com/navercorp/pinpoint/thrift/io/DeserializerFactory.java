/*
 * Supplies deserializers of type T on demand through createDeserializer.
 */
package com.navercorp.pinpoint.thrift.io;

public interface DeserializerFactory<T> {
    T createDeserializer();
}
