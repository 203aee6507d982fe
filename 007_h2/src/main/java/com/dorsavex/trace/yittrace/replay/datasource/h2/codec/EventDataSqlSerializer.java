/*
 * Binds the fields of one H2EventDataWriter to the parameters of TABLE_INSERT_SQL, writing its
 * hash key through a static ThreadLocalByteBuffer; the caller executes the statement.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.codec;

import com.navercorp.pinpoint.yittrace.io.ThreadLocalByteBuffer;
import com.navercorp.pinpoint.yittrace.replay.specific.HashKey;
import com.dorsavex.trace.yittrace.replay.datasource.h2.config.H2TableConstants;
import com.dorsavex.trace.yittrace.replay.datasource.h2.modle.H2EventDataWriter;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class EventDataSqlSerializer implements SqlSerializer<H2EventDataWriter> {

    /**
     * Sized to HashKey.getKeyBodySize(), which is also the number of bytes the insert takes from
     * it for the HASH_KEY_BYTES column.
     */
    public final static ThreadLocalByteBuffer HASH_KEY_OUTPUT_STREAM =
            new ThreadLocalByteBuffer(HashKey.getKeyBodySize());

    public final static SqlSerializer<H2EventDataWriter> INSTANCE = new EventDataSqlSerializer();

    public static SqlSerializer<H2EventDataWriter> getINSTANCE() {
        return INSTANCE;
    }

    private EventDataSqlSerializer() {
    }

    @Override
    public String getSql() {
        return H2TableConstants.TABLE_INSERT_SQL;
    }

    @Override
    public void serialize(PreparedStatement insertPtmt, H2EventDataWriter obj) throws SQLException {
        // Parameters 1 to 11 follow TABLE_FILED_LIST. ID is not bound because the table's IDENTITY
        // column fills it.
        insertPtmt.setString(1, obj.getTxId());
        insertPtmt.setLong(2, obj.getSpanId());
        insertPtmt.setInt(3, obj.getEventId());
        insertPtmt.setByte(4, obj.getType());
        insertPtmt.setShort(5, obj.getDataType());
        insertPtmt.setString(6, obj.getAppName());
        insertPtmt.setInt(7, obj.getMetaHashCode());

        ByteBuffer byteBuffer = HASH_KEY_OUTPUT_STREAM.reset();
        obj.getMetaHashKey().write(byteBuffer);
        // ByteArrayInputStream reads the buffer's backing array directly rather than a copy,
        // limited to the first getKeyBodySize bytes. The bound key bytes therefore change if that
        // array is written again before the stream is consumed.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                byteBuffer.array(),0, HashKey.getKeyBodySize());
        insertPtmt.setBinaryStream(8, byteArrayInputStream);
        insertPtmt.setByte(9, obj.getStatus());
        insertPtmt.setByte(10, obj.getCodecType().getCode());
        insertPtmt.setBinaryStream(11, obj.getValueInputStream());
    }

}
