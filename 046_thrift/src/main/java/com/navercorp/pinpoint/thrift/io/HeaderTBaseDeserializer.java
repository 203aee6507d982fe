package com.navercorp.pinpoint.thrift.io;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TMemoryInputTransport;

/**
 * Reads what HeaderTBaseSerializer wrote: the header names the struct, the locator makes it.
 * The transport is reused between calls, so an instance belongs to one thread at a time
 * (see ThreadLocalHeaderTBaseDeserializerFactory).
 */
public class HeaderTBaseDeserializer {

    private final TBaseLocator locator;
    private final TMemoryInputTransport transport;
    private final TProtocol protocol;

    public HeaderTBaseDeserializer(TBaseLocator locator, TProtocolFactory protocolFactory) throws TException {
        this.locator = locator;
        this.transport = new TMemoryInputTransport();
        this.protocol = protocolFactory.getProtocol(transport);
    }

    public TBase<?, ?> deserialize(byte[] bytes) throws TException {
        transport.reset(bytes);
        try {
            short type = HeaderUtils.readHeader(protocol);
            TBase<?, ?> base = locator.tBaseLookup(type);
            base.read(protocol);
            return base;
        } finally {
            transport.clear();
            protocol.reset();
        }
    }
}
