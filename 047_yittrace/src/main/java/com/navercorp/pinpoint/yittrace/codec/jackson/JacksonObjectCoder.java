/*
 * Serializes record metadata, record bodies and arbitrary objects to JSON by delegating to the
 * three shared mappers from JacksonUtils. Meta uses the mapper that writes longs as strings and
 * has custom byte[] and BigDecimal serializers. Bodies use the mapper that also embeds type ids
 * and trims throwable stack traces. encodeTo uses the plain mapper, which has neither module, so
 * its output is not interchangeable with meta or body JSON.
 */
package com.navercorp.pinpoint.yittrace.codec.jackson;

import com.fasterxml.jackson.yittrace.databind.ObjectMapper;
import com.navercorp.pinpoint.yittrace.codec.ObjectCoder;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventBody;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class JacksonObjectCoder implements ObjectCoder {
    private final ObjectMapper mapper;
    private final ObjectMapper metaMapper;
    private final ObjectMapper bodyMapper;

    public JacksonObjectCoder() {
        mapper = JacksonUtils.getObjectMapper();
        metaMapper = JacksonUtils.getMetaMapper();
        bodyMapper = JacksonUtils.getBodyMapper();
    }

    @Override
    public void encodeMeta(OutputStream out, RecordEventMeta meta) throws IOException {
        metaMapper.writeValue(out, meta);
    }

    @Override
    public byte[] encodeMeta(RecordEventMeta meta) throws IOException {
        return metaMapper.writeValueAsBytes(meta);
    }

    @Override
    public void encodeBody(OutputStream out, RecordEventBody body) throws IOException {
        bodyMapper.writeValue(out, body);
    }

    @Override
    public void encodeTo(Object object, ByteArrayOutputStream to) throws IOException {
        mapper.writeValue(to, object);
    }
}
