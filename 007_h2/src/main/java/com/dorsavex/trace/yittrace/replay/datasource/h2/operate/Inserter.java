/*
 * Writes one record or a list of records through an SqlSerializer, preparing a new statement for
 * each call and committing or rolling back the connection.
 */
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
     * Every successful call commits the connection, including any other pending work on it.
     */
    public void insert(R data) throws SQLException {
        // A new statement is prepared on every call and always closed in the finally block.
        PreparedStatement insertPtmt = connection.prepareStatement(serializer.getSql());
        try {
            serializer.serialize(insertPtmt, data);
            insertPtmt.execute();
            connection.commit();
        } catch (Throwable e) {
            // When serialize or execute throws, the connection is rolled back before
            // the exception propagates.
            connection.rollback();
            throw e;
        } finally {
            insertPtmt.close();
        }
    }

    /**
     * Sends all rows as one batch under one commit, so a failure on any row rolls back the whole
     * list; an empty list runs an empty batch and still commits.
     */
    public void insert(List<R> data) throws SQLException {
        PreparedStatement insertPtmt = connection.prepareStatement(serializer.getSql());
        try {
            for (R datum : data) {
                serializer.serialize(insertPtmt, datum);
                // Each row is serialized into the statement's parameters and then queued, so
                // parameters must be set again for every row.
                insertPtmt.addBatch();
            }
            insertPtmt.executeBatch();
            connection.commit();
        } catch (Throwable e) {
            connection.rollback();
            throw e;
        } finally {
            insertPtmt.close();
        }
    }

}
