package com.navercorp.pinpoint.thrift.io;

import java.io.ByteArrayOutputStream;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * Writes a struct as the header of HeaderUtils followed by the struct. Each call uses its own
 * buffer, so one instance may be shared between threads.
 */
public class HeaderTBaseSerializer {

    private final TBaseLocator locator;
    private final TProtocolFactory protocolFactory;

    public HeaderTBaseSerializer(TBaseLocator locator, TProtocolFactory protocolFactory) {
        this.locator = locator;
        this.protocolFactory = protocolFactory;
    }

    public byte[] serialize(TBase<?, ?> base) throws TException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(256);
        TProtocol protocol = protocolFactory.getProtocol(new TIOStreamTransport(out));
        HeaderUtils.writeHeader(protocol, locator.typeLookup(base));
        base.write(protocol);
        return out.toByteArray();
    }
}
