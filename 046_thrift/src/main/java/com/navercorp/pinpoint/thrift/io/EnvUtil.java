/*
 * Reads the pinpoint.ENV system property once, when the class loads, and caches it as bytes in the
 * platform default charset, cut to at most 127 bytes. write and readEnv put this value on a Thrift
 * protocol as one length byte followed by the raw bytes. A null value is written as a zero length,
 * and readEnv turns a zero length back into null.
 */
package com.navercorp.pinpoint.thrift.io;

import java.nio.charset.Charset;
import java.util.Properties;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvUtil {
    private static final Logger logger = LoggerFactory.getLogger(HeaderUtils.class.getName());

    public static final String ENV_VARIABLE_NAME = "pinpoint.ENV";
    public static final Charset CHARSET = Charset.defaultCharset();
    public static final byte ZERO = 0;

    public static final byte[] ENV = getSysEnv();
    /**
     * ENV must be declared above this line, because static fields initialise in source order and
     * this one reads ENV; getSysEnv keeps the array at 127 bytes or fewer, so the value fits a
     * signed byte.
     */
    public static final byte ENV_LENGTH = (ENV == null ? 0 : (byte)ENV.length);

    //   content
    // [length 1][ENV]
    // [length 1+ENV.length]
    public static final int BUFFER_SIZE = 1 + ENV_LENGTH;


    public static byte[] getENV () {
        return ENV;
    }

    public static byte getEnvLength() {
        return ENV_LENGTH;
    }

    // [length 1][ENV]
    public static int getBufferSize() {
        return BUFFER_SIZE;
    }

    /*
    ENV is read from the system property pinpoint.ENV (set with -Dpinpoint.ENV).
     */
    private static byte[] getSysEnv() {
        Properties property = System.getProperties();
        String value = property.getProperty(ENV_VARIABLE_NAME);
        if (value == null) {
            logger.warn("-Dpinpoint.ENV is null. value:null");
            return null;
        }
        value = value.trim();
        if (value.isEmpty()) {
            logger.warn("-Dpinpoint.ENV is empty. value:null");
            return null;
        }

        // 127 is the largest positive signed byte, the limit of the single length byte.
        if (value.length() > 127) {
            value = value.substring(0, 127);
            logger.warn("-Dpinpoint.ENV is greater than 127. substring value:" + value);
        }

        // The length byte counts bytes, so a value of multi-byte characters is cut further, by
        // whole characters, until it fits in 127 bytes.
        byte[] env = value.getBytes(CHARSET);
        while (env.length > 127) {
            // This drops one whole code point per pass. Under UTF-8, 127 two-byte characters make
            // 254 bytes, and the loop shortens them to 63 characters, or 126 bytes.
            value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
            env = value.getBytes(CHARSET);
        }

        if (logger.isInfoEnabled()) {
            logger.info("check success. -Dpinpoint.ENV:"+ value + " length:"+ env.length);
        }
        return env;
    }

    public static String strEnv(byte[] env) {
        return new String(env, CHARSET);
    }

    public static byte[] readEnv(TProtocol tProtocol) throws TException {
        byte length = tProtocol.readByte();
        // A zero length, as write emits for null, yields null, not an empty array.
        if (length > 0) {
            byte[] env = new byte[length];
            for (byte i = 0; i < length; i++) {
                env[i] = tProtocol.readByte();
            }
            return env;
        } else {
            return null;
        }
    }

    /**
     * The layout matches readEnv: one length byte, then each byte in order.
     */
    public static void write(TProtocol tProtocol, byte[] env) throws TException {
        if (env == null) {
            tProtocol.writeByte(ZERO);
        } else {
            tProtocol.writeByte((byte) env.length);
            for (byte b : env) {
                tProtocol.writeByte(b);
            }
        }
    }
}
