/*
 * Pairs a codec's encoder with its decoder; CodecType takes only the decoder from it.
 */
package com.navercorp.pinpoint.yittrace.codec;

public interface CodecFactory {

    ObjectCoder createObjectCoder();

    ObjectDecoder createObjectDecoder();
}
