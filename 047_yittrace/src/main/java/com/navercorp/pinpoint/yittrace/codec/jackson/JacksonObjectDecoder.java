/*
 * Reads JSON written by JacksonObjectCoder back into record metadata, bodies or a caller-chosen
 * type. ArrayUtils turns each ByteBuffer into an input stream, which is handed to the matching
 * shared mapper. Meta and body must be read with the same mapper family that wrote them, or
 * string-encoded longs and embedded type ids would not line up.
 */
package com.navercorp.pinpoint.yittrace.codec.jackson;

import com.fasterxml.jackson.yittrace.databind.ObjectMapper;
import com.navercorp.pinpoint.yittrace.codec.ObjectDecoder;
import com.navercorp.pinpoint.yittrace.codec.ObjectFactory;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventBody;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;
import com.navercorp.pinpoint.yittrace.util.ArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class JacksonObjectDecoder implements ObjectDecoder {
    private final ObjectMapper mapper;
    private final ObjectMapper metaMapper;
    private final ObjectMapper bodyMapper;

    public JacksonObjectDecoder() {
        mapper = JacksonUtils.getObjectMapper();
        metaMapper = JacksonUtils.getMetaMapper();
        bodyMapper = JacksonUtils.getBodyMapper();
    }

    @Override
    public RecordEventMeta decoderMeta(ByteBuffer byteBuffer) throws IOException {
        return decoder(metaMapper, byteBuffer, RecordEventMeta.class);
    }

    @Override
    public RecordEventBody decoderBody(ByteBuffer byteBuffer) throws IOException {
        return decoder(bodyMapper, byteBuffer, RecordEventBody.class);
    }

    /**
     * Common path for meta and body: the caller picks the mapper, so settings such as default
     * typing apply only when bodyMapper is passed.
     */
    private <T> T decoder(ObjectMapper objectMapper, ByteBuffer byteBuffer, Class<T> tClass) throws IOException {
        ByteArrayInputStream byteArrayInputStream = ArrayUtils.transformInputStream(byteBuffer);
        return objectMapper.readValue(byteArrayInputStream, tClass);
    }

    @Override
    public <T> T decoderFrom(ByteBuffer byteBuffer, ObjectFactory<T> objectFactory) throws IOException {
        return mapper.readValue(ArrayUtils.transformInputStream(byteBuffer), objectFactory.getType());
    }
}
