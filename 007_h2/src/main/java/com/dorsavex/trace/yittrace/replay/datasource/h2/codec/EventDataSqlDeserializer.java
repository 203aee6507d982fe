/*
 * Turns one row of the table read by TABLE_SELECT_SQL into an EventData, reading each column by
 * position and looking up the type, data type, status and codec values from their stored codes,
 * then parsing the hash key bytes and the DATA stream. One shared instance serves all callers.
 * getSql and deserialize belong together: the column indices in deserialize assume exactly the
 * column order of that SELECT, with ID first and then the shared field list.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.codec;

import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.yittrace.codec.CodecType;
import com.navercorp.pinpoint.yittrace.replay.specific.HashKey;
import com.dorsavex.trace.yittrace.replay.datasource.codec.PerpetualDataValueCodec;
import com.dorsavex.trace.yittrace.replay.datasource.h2.config.H2TableConstants;
import com.dorsavex.trace.yittrace.replay.datasource.h2.modle.EventData;
import com.dorsavex.trace.yittrace.replay.datasource.modle.PerpetualDataStatus;
import com.dorsavex.trace.yittrace.replay.datasource.modle.PerpetualDataType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventDataSqlDeserializer implements SqlDeserializer<EventData> {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventDataSqlDeserializer.class);

    private EventDataSqlDeserializer() {
    }

    /**
     * Has no instance fields, so this one instance can serve every caller and thread.
     */
    public final static SqlDeserializer<EventData> INSTANCE = new EventDataSqlDeserializer();

    public static SqlDeserializer<EventData> getINSTANCE() {
        return INSTANCE;
    }

    @Override
    public String getSql() {
        return H2TableConstants.TABLE_SELECT_SQL;
    }

    @Override
    public EventData deserialize(ResultSet rs) {
        // On SQLException or IOException the error is logged and rethrown as an unchecked
        // exception, so no partly filled EventData is returned.
        EventData eventData = null;
        try {
            eventData = new EventData();
            // Indices 1 to 12 follow "ID," plus TABLE_FILED_LIST, so reordering that list without
            // changing these indices would read columns into the wrong fields. Only the row the
            // ResultSet currently points at is read; the caller advances it.
            eventData.setId(rs.getInt(1));
            eventData.setTxId(rs.getString(2));
            eventData.setSpanId(rs.getLong(3));
            eventData.setEventId(rs.getInt(4));
            eventData.setType(PerpetualDataType.findByCode(rs.getByte(5)));
            eventData.setDataType(RecordDataType.findByCode(rs.getShort(6)));
            eventData.setAppName(rs.getString(7));
            eventData.setMetaHashCode(rs.getInt(8));
            // ByteBuffer.wrap shares the stored HASH_KEY_BYTES array without copying it, and
            // HashKey.read parses it from position zero.
            eventData.setHashKey(HashKey.read(ByteBuffer.wrap(rs.getBytes(9))));
            eventData.setStatus(PerpetualDataStatus.findByCode(rs.getByte(10)));
            eventData.setCodecType(CodecType.findByCode(rs.getByte(11)));
            eventData.setData(PerpetualDataValueCodec.deserialize(rs.getBinaryStream(12)));
        } catch (SQLException e) {
            LOGGER.error("deserialize error", e);
            throw new IllegalStateException("deserialize error", e);
        } catch (IOException e) {
            LOGGER.error("deserialize PerpetualData.Value error", e);
            throw new IllegalStateException("deserialize PerpetualData.Value error", e);
        }
        return eventData;
    }
}
