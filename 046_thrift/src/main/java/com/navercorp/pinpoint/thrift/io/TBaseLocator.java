package com.navercorp.pinpoint.thrift.io;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;

/**
 * Maps the type code written in a message header to its struct and back. Each protocol that
 * travels through HeaderTBaseSerializer and HeaderTBaseDeserializer supplies one.
 */
public interface TBaseLocator {

    /**
     * A new, empty instance of the struct for the type code. Throws for an unknown code.
     */
    TBase<?, ?> tBaseLookup(short type) throws TException;

    /**
     * The type code of the struct's class. Throws for an unknown class.
     */
    short typeLookup(TBase<?, ?> tBase) throws TException;
}
