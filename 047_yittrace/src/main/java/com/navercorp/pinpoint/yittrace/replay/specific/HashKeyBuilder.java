package com.navercorp.pinpoint.yittrace.replay.specific;

import com.navercorp.pinpoint.yittrace.codec.jackson.JacksonUtils;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;
import com.navercorp.pinpoint.yittrace.replay.value.KeyBuilder;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 of the meta as the meta mapper writes it: data type, api, arguments and return type. The
 * application name is left out, as RecordEventMeta.equals leaves it out.
 */
public class HashKeyBuilder implements KeyBuilder<HashKey, RecordEventMeta> {

    @Override
    public HashKey buildKey(RecordEventMeta meta) {
        RecordEventMeta keyMeta = new RecordEventMeta()
                .setDataType(meta.getDataType())
                .setApi(meta.getApi())
                .setApiArgs(meta.getApiArgs())
                .setReturnType(meta.getReturnType());
        try {
            byte[] json = JacksonUtils.getMetaMapper().writeValueAsBytes(keyMeta);
            return new HashKey(MessageDigest.getInstance("SHA-1").digest(json));
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new RuntimeException("build HashKey error api:" + meta.getApi(), e);
        }
    }
}
