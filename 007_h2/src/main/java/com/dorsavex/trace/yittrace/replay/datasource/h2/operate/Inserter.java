package com.dorsavex.trace.yittrace.replay.datasource.h2.operate;

import com.dorsavex.trace.yittrace.replay.datasource.h2.codec.SqlSerializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class Inserter<R> {

    private final Connection connection;
    private final SqlSerializer<R> serializer;

    public Inserter(Connection connection, SqlSerializer<R> serializer) {
        this.connection = connection;
        this.serializer = serializer;

    }

    /**
     * Every call commits the connection, including any other pending work on it.
     */
    public void insert(R data) throws SQLException {
        PreparedStatement insertPtmt = connection.prepareStatement(serializer.getSql());
        try {
            serializer.serialize(insertPtmt, data);
            insertPtmt.execute();
        } finally {
            // The commit sits in finally, so it also runs when serialize or execute throws, before
            // the exception propagates.
            connection.commit();
            insertPtmt.close();
        }
    }

    /**
     * All rows go into one batch and one commit.
     */
    public void insert(List<R> data) throws SQLException {
        PreparedStatement insertPtmt = connection.prepareStatement(serializer.getSql());
        try {
            for (R datum : data) {
                serializer.serialize(insertPtmt, datum);
                insertPtmt.addBatch();
            }
            insertPtmt.executeBatch();
        } finally {
            connection.commit();
            insertPtmt.close();
        }
    }

}
