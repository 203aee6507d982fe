package com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.io;

import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TReplayBinary;
import com.fasterxml.jackson.yittrace.core.JsonProcessingException;
import com.fasterxml.jackson.yittrace.databind.ObjectMapper;
import com.navercorp.pinpoint.yittrace.codec.jackson.JacksonUtils;

/**
 * A TReplayBinary holding the value written as JSON by the given mapper (JacksonUtils'
 * object mapper when none is given).
 */
public class TReplayBinaryWriter<T> extends TReplayBinary {

    public TReplayBinaryWriter(T value) {
        this(value, JacksonUtils.getObjectMapper());
    }

    public TReplayBinaryWriter(T value, ObjectMapper objectMapper) {
        try {
            setData(objectMapper.writeValueAsBytes(value));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("write json fail. " + value.getClass().getName(), e);
        }
    }
}
