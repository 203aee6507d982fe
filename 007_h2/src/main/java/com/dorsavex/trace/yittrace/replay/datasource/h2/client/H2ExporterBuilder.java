/*
 * Produces H2Exporter objects that write serialized records into a named H2 database.
 * buildExporter opens a connection for the name, creates the configured table on it, then binds an
 * Inserter with the given serializer to that same connection. Table name and create SQL are read
 * at build time, so the setters affect only exporters built afterwards.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.client;

import com.dorsavex.trace.yittrace.replay.datasource.h2.builder.H2ConnectionBuilder;
import com.dorsavex.trace.yittrace.replay.datasource.h2.codec.SqlSerializer;
import com.dorsavex.trace.yittrace.replay.datasource.h2.config.H2Path;
import com.dorsavex.trace.yittrace.replay.datasource.h2.config.H2TableConstants;
import com.dorsavex.trace.yittrace.replay.datasource.h2.operate.Inserter;
import com.dorsavex.trace.yittrace.replay.datasource.h2.operate.TableCreater;

import java.sql.Connection;

public class H2ExporterBuilder {

    private final H2ConnectionBuilder connectionBuilder;
    private final H2Path db2Path;
    /**
     * Used together with createTableSql by TableCreater; override both through the setters before
     * building.
     */
    private String tableName = "PERPETUAL_DATA";

    private String createTableSql = H2TableConstants.TABLE_CREATE_SQL;

    public H2ExporterBuilder(H2ConnectionBuilder connectionBuilder, H2Path db2Path) {
        this.connectionBuilder = connectionBuilder;
        this.db2Path = db2Path;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setCreateTableSql(String createTableSql) {
        this.createTableSql = createTableSql;
    }

    public <R> H2Exporter<R> buildExporter(String dbName, SqlSerializer<R> sqlSerializer) {
        String db2Connection = db2Path.getDbConnectionUrl(dbName);
        // If the driver fails, newFileAndBuild logs and returns null, and that null is what the
        // table creator and inserter receive.
        Connection connection = connectionBuilder.newFileAndBuild(db2Connection);

        TableCreater tableCreater = new TableCreater(connection, tableName, createTableSql);
        // The table is created before the inserter exists, so the first insert finds its target
        // table in place.
        tableCreater.createTable();

        Inserter<R> inserter = new Inserter<>(connection, sqlSerializer);
        return new H2Exporter<>(connection,inserter,db2Path,dbName);
    }

}
