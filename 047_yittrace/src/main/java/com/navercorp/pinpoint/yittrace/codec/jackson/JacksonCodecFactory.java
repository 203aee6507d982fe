/*
 * Supplies a fresh Jackson-backed coder or decoder on each call; both use the same static mappers
 * from JacksonUtils, so what one writes the other can read.
 */
package com.navercorp.pinpoint.yittrace.codec.jackson;

import com.navercorp.pinpoint.yittrace.codec.CodecFactory;
import com.navercorp.pinpoint.yittrace.codec.ObjectCoder;
import com.navercorp.pinpoint.yittrace.codec.ObjectDecoder;

public class JacksonCodecFactory implements CodecFactory {

    @Override
    public ObjectCoder createObjectCoder() {
        return new JacksonObjectCoder();
    }

    @Override
    public ObjectDecoder createObjectDecoder() {
        return new JacksonObjectDecoder();
    }
}
