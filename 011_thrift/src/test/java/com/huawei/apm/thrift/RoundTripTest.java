/*
 * For each listed Thrift struct, sets every field in the struct's metadata map to a sample value
 * of its type. It serializes the struct with the binary protocol, deserializes into a fresh
 * instance, and requires the two to be equal, naming the struct on failure. sample picks the value
 * by the field's Thrift type, and a type it does not cover fails the test with the field name.
 */
package com.huawei.apm.thrift;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TSerializer;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.ListMetaData;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TType;
import org.junit.Test;

public class RoundTripTest {
    @Test
    public void everyStructRoundTripsThroughBinaryProtocol() throws Exception {
        Class<?>[] structs = {TKpiMessage.class, TKpiMessage_IIS.class, TEndpointKpiMessage.class, TKpiOverall.class,
                TSQLKPIMessage.class, TProfilingInfo.class, TItem.class};
        TSerializer out = new TSerializer(new TBinaryProtocol.Factory());
        TDeserializer in = new TDeserializer(new TBinaryProtocol.Factory());
        for (Class<?> c : structs) {
            TBase sent = (TBase) c.getDeclaredConstructor().newInstance();
            Map<? extends TFieldIdEnum, FieldMetaData> meta = FieldMetaData.getStructMetaDataMap((Class) c);
            // Every field is set, optional ones included, so each one is written on the wire and
            // compared.
            for (Map.Entry<? extends TFieldIdEnum, FieldMetaData> e : meta.entrySet()) {
                sent.setFieldValue(e.getKey(), sample(c, e.getValue()));
            }
            TBase got = (TBase) c.getDeclaredConstructor().newInstance();
            in.deserialize(got, out.serialize(sent));
            assertEquals(c.getSimpleName(), sent, got);
        }
    }

    private static Object sample(Class<?> c, FieldMetaData f) throws Exception {
        FieldValueMetaData v = f.valueMetaData;
        switch (v.type) {
            // Binary fields are STRING on the wire and take a ByteBuffer. Other strings get the
            // field name plus -v, so no two fields hold the same text.
            case TType.STRING: return v.isBinary() ? ByteBuffer.wrap(new byte[]{1, 2, 3}) : f.fieldName + "-v";
            case TType.I32: return 42;
            case TType.I64: return 42L;
            // Every enum field receives SpanType.EXIT, which fits only structs whose enum fields
            // are of that type.
            case TType.ENUM: return SpanType.EXIT;
            // Lists hold one element: true for a list of bool, otherwise 7.
            case TType.LIST: return Collections.singletonList(((ListMetaData) v).elemMetaData.type == TType.BOOL ? (Object) true : 7);
            case TType.SET: return Collections.singleton("trace-1");
            case TType.MAP: return Collections.singletonMap("k", "v");
            // A nested struct is an empty instance of the field's declared type, built with its
            // no-argument constructor.
            case TType.STRUCT: return c.getDeclaredField(f.fieldName).getType().getDeclaredConstructor().newInstance();
            // Any other type, such as bool or double, fails with the field name.
            default: throw new AssertionError(f.fieldName);
        }
    }
}
