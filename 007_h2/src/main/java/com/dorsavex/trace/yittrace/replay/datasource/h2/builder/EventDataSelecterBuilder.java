/*
 * Binds one JDBC connection to the shared EventData deserializer so callers can turn Query objects
 * into Selecter instances over that connection. The builder captures both once, and every build
 * call reuses them, so all selecters from one builder share the same connection.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.builder;

import com.dorsavex.trace.yittrace.replay.datasource.h2.codec.EventDataSqlDeserializer;
import com.dorsavex.trace.yittrace.replay.datasource.h2.codec.SqlDeserializer;
import com.dorsavex.trace.yittrace.replay.datasource.h2.modle.EventData;
import com.dorsavex.trace.yittrace.replay.datasource.h2.modle.Query;
import com.dorsavex.trace.yittrace.replay.datasource.h2.operate.Selecter;

import java.sql.Connection;

public class EventDataSelecterBuilder {

    private final Connection connection;
    private final SqlDeserializer<EventData> deserializer;

    private EventDataSelecterBuilder(Connection connection, SqlDeserializer<EventData> deserializer) {
        this.connection = connection;
        this.deserializer = deserializer;
    }

    public static EventDataSelecterBuilder builder(Connection connection) {
        // The deserializer is fetched once from its singleton and reused by every selecter this
        // builder makes.
        return new EventDataSelecterBuilder(connection, EventDataSqlDeserializer.getINSTANCE());
    }


    public Selecter<EventData> build(Query query) {
        return Selecter.build(connection, deserializer, query);
    }

}
