/*
 * Writes record metas, bodies and arbitrary objects in one codec's format, either into a given
 * stream or, for a meta, into a returned byte array; every method may throw IOException.
 */
package com.navercorp.pinpoint.yittrace.codec;

import com.navercorp.pinpoint.yittrace.record.result.RecordEventBody;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public interface ObjectCoder {

    void encodeMeta(OutputStream out, RecordEventMeta meta) throws IOException;

    byte[] encodeMeta(RecordEventMeta meta) throws IOException;

    void encodeBody(OutputStream out, RecordEventBody body) throws IOException;

    void encodeTo(Object object, ByteArrayOutputStream to) throws IOException;
}
