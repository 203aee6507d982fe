/*
 * Supplies serializers of type T on demand through createSerializer.
 */
package com.navercorp.pinpoint.thrift.io;

public interface SerializerFactory<T> {
    T createSerializer();
}
