package com.navercorp.pinpoint.thrift.io;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;

/**
 * The header in front of each message of HeaderTBaseSerializer: a signature byte, a version byte,
 * the locator's type code, then the environment tag of EnvUtil.
 */
public final class HeaderUtils {

    public static final byte SIGNATURE = (byte) 0x59;
    public static final byte VERSION = (byte) 0x01;

    private HeaderUtils() {
    }

    public static void writeHeader(TProtocol protocol, short type) throws TException {
        protocol.writeByte(SIGNATURE);
        protocol.writeByte(VERSION);
        protocol.writeI16(type);
        EnvUtil.write(protocol, EnvUtil.getENV());
    }

    /**
     * Reads the header and returns its type code. The environment tag is read past.
     */
    public static short readHeader(TProtocol protocol) throws TException {
        byte signature = protocol.readByte();
        if (signature != SIGNATURE) {
            throw new TProtocolException(TProtocolException.INVALID_DATA, "invalid header signature:" + signature);
        }
        byte version = protocol.readByte();
        if (version != VERSION) {
            throw new TProtocolException(TProtocolException.BAD_VERSION, "unsupported header version:" + version);
        }
        short type = protocol.readI16();
        EnvUtil.readEnv(protocol);
        return type;
    }
}
