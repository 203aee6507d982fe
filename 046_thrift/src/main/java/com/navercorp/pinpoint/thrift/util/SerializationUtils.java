/*
 * Static helper that turns bytes into a Thrift struct, using a deserializer taken from the given
 * factory on every call.
 */
package com.navercorp.pinpoint.thrift.util;

import com.navercorp.pinpoint.thrift.io.DeserializerFactory;
import com.navercorp.pinpoint.thrift.io.HeaderTBaseDeserializer;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static TBase<?, ?> deserialize(byte[] bytes, DeserializerFactory<HeaderTBaseDeserializer> factory) throws TException {
        // With ThreadLocalHeaderTBaseDeserializerFactory, the factory returns the calling thread's
        // own instance, so repeated calls reuse it.
        return factory.createDeserializer().deserialize(bytes);
    }
}
