/*
 * Binds a HashKey to a PreparedStatement parameter as a binary stream of exactly
 * HashKey.getKeyBodySize() bytes. The key is written into a per-thread buffer, and the stream
 * wraps that buffer's backing array.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.modle;

import com.navercorp.pinpoint.yittrace.io.ThreadLocalByteBuffer;
import com.navercorp.pinpoint.yittrace.replay.specific.HashKey;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class HashKeyQueryArg implements QueryArg<HashKey> {

    /**
     * Sized to one key body, so each call writes exactly one key.
     */
    private static final ThreadLocalByteBuffer HASH_KEY_OUTPUT_STREAM = new ThreadLocalByteBuffer(HashKey.getKeyBodySize());

    /**
     * Stateless apart from the per-thread buffer, so a single shared instance serves all callers.
     */
    private static final HashKeyQueryArg INSTANCE = new HashKeyQueryArg();

    private HashKeyQueryArg() {
    }

    public static HashKeyQueryArg getINSTANCE() {
        return INSTANCE;
    }

    @Override
    public void set(PreparedStatement ptmt, int index, HashKey o) throws SQLException {
        // The argument must be non-null, because write is called on it directly.
        ByteBuffer byteBuffer = HASH_KEY_OUTPUT_STREAM.reset();
        o.write(byteBuffer);
        // Limits the stream to the key body length, so bytes past it in the backing array are
        // never sent.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteBuffer.array(), 0, HashKey.getKeyBodySize());
        ptmt.setBinaryStream(index, byteArrayInputStream);
    }
}
