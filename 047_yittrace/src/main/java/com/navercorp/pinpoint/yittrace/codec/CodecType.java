/*
 * Maps a one-byte code to a codec and the decoder created for it; lookup is a linear scan of the
 * constants.
 */
package com.navercorp.pinpoint.yittrace.codec;

import com.navercorp.pinpoint.yittrace.codec.jackson.JacksonCodecFactory;

/**
 * The codec a record was written with; its byte code is stored beside the record.
 */
public enum CodecType {
    JACKSON((byte) 1, "jackson", new JacksonCodecFactory());

    private final byte code;
    private final String name;
    /**
     * Created once per constant when the enum loads, and shared by every caller of
     * getObjectDecoder.
     */
    private final ObjectDecoder objectDecoder;

    CodecType(byte code, String name, CodecFactory codecFactory) {
        this.code = code;
        this.name = name;
        this.objectDecoder = codecFactory.createObjectDecoder();
    }

    public byte getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public ObjectDecoder getObjectDecoder() {
        return objectDecoder;
    }

    public static CodecType findByCode(byte code) {
        for (CodecType codecType : values()) {
            if (codecType.code == code) {
                return codecType;
            }
        }
        // Any code without a constant, such as 2, ends here; RecordResultReader.codecType maps 0
        // and a null meta to JACKSON before calling this.
        throw new RuntimeException("can not found CodecType by code : " + code);
    }
}
