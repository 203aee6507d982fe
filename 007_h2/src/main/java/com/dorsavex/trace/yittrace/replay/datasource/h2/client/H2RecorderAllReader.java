/*
 * Reads every recorded event row from one H2 file and regroups the rows into
 * RecordResultViewBuilder items. build turns the file path into a connection URL, opens it, and
 * prepares a single selecter whose query only sorts by TXID then SPAN_ID. all runs that query and
 * wraps the rows in a RecordResultViewIterator. close releases the connection, so iterators
 * returned by all should be consumed before it.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.client;

import com.dorsavex.trace.yittrace.replay.datasource.h2.builder.EventDataSelecterBuilder;
import com.dorsavex.trace.yittrace.replay.datasource.h2.builder.H2ConnectionBuilder;
import com.dorsavex.trace.yittrace.replay.datasource.h2.config.H2Path;
import com.dorsavex.trace.yittrace.replay.datasource.h2.modle.EventData;
import com.dorsavex.trace.yittrace.replay.datasource.h2.modle.Query;
import com.dorsavex.trace.yittrace.replay.datasource.h2.modle.RecordResultViewIterator;
import com.dorsavex.trace.yittrace.replay.datasource.h2.operate.Selecter;
import com.dorsavex.trace.yittrace.replay.datasource.util.RecordResultViewBuilder;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;

public class H2RecorderAllReader {
    private final Connection connection;
    private final Selecter<EventData> allSelect;
    private final String filePath;

    public H2RecorderAllReader(Connection connection, Selecter<EventData> allSelect, String filePath) {
        this.connection = connection;
        this.allSelect = allSelect;
        this.filePath = filePath;
    }
    public static H2RecorderAllReader build(String filePath) {
        String conn = H2Path.getDbConnectionByPath(filePath);
        Connection connection = H2ConnectionBuilder.builder().newFileAndBuild(conn);
        return build(connection,filePath);
    }
    private static H2RecorderAllReader build(Connection connection,String filePath) {
        Query allQuery = new Query();
        // The order of these calls sets sort priority: transaction id first, span id second,
        // keeping each transaction's spans adjacent, e.g. (T1,1), (T1,2), (T2,1).
        allQuery.addOrderBy("TXID");
        allQuery.addOrderBy("SPAN_ID");

        EventDataSelecterBuilder eventDataSelecterBuilder = EventDataSelecterBuilder.builder(connection);
        return new H2RecorderAllReader(connection, eventDataSelecterBuilder.build(allQuery),filePath);
    }
    public Iterator<RecordResultViewBuilder> all() throws SQLException {
        // Passed null since the query has no filter values to bind.
        Iterator<EventData> iterator = allSelect.select(null);
        // An empty table yields the shared empty iterator instead of a RecordResultViewIterator
        // over nothing.
        if(!iterator.hasNext()){
            return Collections.emptyIterator();
        }
        return new RecordResultViewIterator(iterator);
    }
    public void close() throws SQLException {
        connection.close();
    }

}
