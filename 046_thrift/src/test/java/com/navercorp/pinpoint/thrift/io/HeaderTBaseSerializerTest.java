/*
 * Round-trips one TRecordResult through the header serializer and a thread-local deserializer
 * while the env system property holds a long non-ASCII value, then checks that the struct comes
 * back equal. The property is set once before any test runs. A shared locator maps type code 1 to
 * TRecordResult in both directions.
 */
package com.navercorp.pinpoint.thrift.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import com.navercorp.pinpoint.thrift.dto.record.result.TRecordBinary;
import com.navercorp.pinpoint.thrift.dto.record.result.TRecordResult;
import com.navercorp.pinpoint.thrift.util.SerializationUtils;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.junit.BeforeClass;
import org.junit.Test;

public class HeaderTBaseSerializerTest {

    /**
     * One accented letter repeated, so the env value is both long and non-ASCII.
     */
    private static final String LONG_ENV = String.join("", Collections.nCopies(100, "\u00e9"));

    /**
     * Only code 1 and TRecordResult are known; any other code or struct throws TException, so a
     * wrong header makes the test fail.
     */
    private static final TBaseLocator LOCATOR = new TBaseLocator() {
        @Override
        public TBase<?, ?> tBaseLookup(short type) throws TException {
            if (type == 1) {
                return new TRecordResult();
            }
            throw new TException("unknown type " + type);
        }

        @Override
        public short typeLookup(TBase<?, ?> tBase) throws TException {
            if (tBase instanceof TRecordResult) {
                return 1;
            }
            throw new TException("unknown struct " + tBase.getClass());
        }
    };

    @BeforeClass
    public static void setEnv() {
        // EnvUtil reads the property once, when it loads; 100 two-byte characters are 200 bytes.
        System.setProperty(EnvUtil.ENV_VARIABLE_NAME, LONG_ENV);
    }

    @Test
    public void longNonAsciiEnvHeaderKeepsTheMessageReadable() throws TException {
        assertTrue(EnvUtil.getEnvLength() > 0);
        // Whatever EnvUtil exposes must be a leading part of the value set above, whether or not
        // it has been cut short.
        assertTrue(LONG_ENV.startsWith(EnvUtil.strEnv(EnvUtil.getENV())));

        TRecordResult sent = new TRecordResult();
        sent.setTransactionId("agent^1^7");
        sent.setSpanId(42L);
        sent.setSpanRequest(new TRecordBinary(ByteBuffer.wrap("request".getBytes(StandardCharsets.UTF_8))));
        sent.addToSpanEvents(new TRecordBinary(ByteBuffer.wrap(new byte[]{1, 2, 3})));

        // The serializer and deserializer use the same locator, so the type code written for
        // TRecordResult maps back to it.
        byte[] bytes = new HeaderTBaseSerializerFactory(LOCATOR).createSerializer().serialize(sent);
        DeserializerFactory<HeaderTBaseDeserializer> factory = new ThreadLocalHeaderTBaseDeserializerFactory(new HeaderTBaseDeserializerFactory(LOCATOR));
        // The cast holds because the locator returns TRecordResult for the only type it knows.
        TRecordResult received = (TRecordResult) SerializationUtils.deserialize(bytes, factory);
        // a second message through the same thread's deserializer
        assertEquals(received, SerializationUtils.deserialize(bytes, factory));

        // Thrift's generated equals compares each set field, including the request binary and the
        // span event list.
        assertEquals(sent, received);
    }
}
