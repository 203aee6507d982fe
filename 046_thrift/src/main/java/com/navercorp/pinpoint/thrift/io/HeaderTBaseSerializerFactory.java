/*
 * Creates a new HeaderTBaseSerializer over the given locator on each call.
 * DEFAULT_PROTOCOL_FACTORY, Thrift's compact protocol, is also used by
 * HeaderTBaseDeserializerFactory, so messages written here are read back with the same encoding.
 */
package com.navercorp.pinpoint.thrift.io;

import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocolFactory;

public class HeaderTBaseSerializerFactory implements SerializerFactory<HeaderTBaseSerializer> {

    public static final TProtocolFactory DEFAULT_PROTOCOL_FACTORY = new TCompactProtocol.Factory();

    private final TBaseLocator locator;

    public HeaderTBaseSerializerFactory(TBaseLocator locator) {
        this.locator = locator;
    }

    @Override
    public HeaderTBaseSerializer createSerializer() {
        return new HeaderTBaseSerializer(locator, DEFAULT_PROTOCOL_FACTORY);
    }
}
