/*
 * Holds an open H2 connection together with an Inserter bound to it and the path and name of its
 * database file. insert passes records straight to the inserter, close releases the connection,
 * and delete removes the database through DbDeleter using the same path and name.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.client;

import com.dorsavex.trace.yittrace.replay.datasource.h2.config.H2Path;
import com.dorsavex.trace.yittrace.replay.datasource.h2.operate.DbDeleter;
import com.dorsavex.trace.yittrace.replay.datasource.h2.operate.Inserter;

import java.sql.Connection;
import java.sql.SQLException;

public class H2Exporter<R> {
    private final Connection connection;
    private final Inserter<R> inserter;
    private final H2Path h2Path;
    private final String dbName;

    public H2Exporter(Connection connection, Inserter<R> inserter, H2Path h2Path, String dbName) {
        this.connection = connection;
        this.inserter = inserter;
        this.h2Path = h2Path;
        this.dbName = dbName;
    }

    public void insert(R data) throws SQLException {
        inserter.insert(data);
    }

    public String getDbFilePath() {
        return h2Path.getDbFilePath(dbName);
    }

    public void close() throws SQLException {
        connection.close();
    }

    public void delete(){
        new DbDeleter(h2Path, dbName).delete();
    }
}
