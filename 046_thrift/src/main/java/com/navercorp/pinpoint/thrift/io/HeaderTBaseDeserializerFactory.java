/*
 * Creates a new HeaderTBaseDeserializer on each call. It reads with the serializer factory's
 * compact protocol, so both sides agree on the wire form, and it turns the constructor's checked
 * TException into an IllegalStateException.
 */
package com.navercorp.pinpoint.thrift.io;

import org.apache.thrift.TException;

public class HeaderTBaseDeserializerFactory implements DeserializerFactory<HeaderTBaseDeserializer> {

    private final TBaseLocator locator;

    public HeaderTBaseDeserializerFactory(TBaseLocator locator) {
        this.locator = locator;
    }

    @Override
    public HeaderTBaseDeserializer createDeserializer() {
        try {
            return new HeaderTBaseDeserializer(locator, HeaderTBaseSerializerFactory.DEFAULT_PROTOCOL_FACTORY);
        } catch (TException e) {
            throw new IllegalStateException("create deserializer fail", e);
        }
    }
}
