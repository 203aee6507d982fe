/*
 * Creates a table only when the schema catalog has no table with the given name, then commits.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.operate;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TableCreater {

    private final Connection connection;
    private final String tableName;
    private final String createSql;

    public TableCreater(Connection connection, String tableName, String createSql) {
        this.connection = connection;
        this.tableName = tableName;
        this.createSql = createSql;
    }

    public void createTable() {
        Statement stmt = null;

        try {
            stmt = connection.createStatement();

            // The name must match the catalog's stored name exactly, because the lookup is a plain
            // equality test.
            String checkSql =  String.format("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME ='%s'", tableName);

            ResultSet rs = stmt.executeQuery(checkSql);

            // No row for the name means the table is missing, so the stored create statement runs.
            if (!rs.next()) {
                stmt.execute(this.createSql);
            }
            stmt.close();
            connection.commit();

        } catch (SQLException e) {
            // Errors are printed and not rethrown, so the caller cannot tell whether the table
            // exists afterwards.
            System.out.println("Exception Message " + e.getLocalizedMessage());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) {
                try {
                    // The statement may already be closed here; JDBC treats closing a closed
                    // statement as a no-op.
                    stmt.close();
                } catch (SQLException e) {
                    System.out.println("Exception Message " + e.getLocalizedMessage());
                }
            }
        }
    }
}
