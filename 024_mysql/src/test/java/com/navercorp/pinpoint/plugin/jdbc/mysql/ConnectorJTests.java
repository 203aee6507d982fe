/*
 * Tests shared by every Connector/J line, run against a local MySQL-compatible server with
 * database athena. Each line's test class extends it, so the same batch checks run on each driver
 * line. The tests use temporary tables, which live only as long as the session.
 */
package com.navercorp.pinpoint.plugin.jdbc.mysql;

import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.navercorp.pinpoint.profiler.stub.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * What every Connector/J line does, woven by the stand-in agent, against Debian's MariaDB on 127.0.0.1:3306 (database
 * athena; the tests use temporary tables only). Each line's run extends it.
 */
@RunWith(AgentRunner.class)
public abstract class ConnectorJTests {

    @Test
    public void batchSqlIsRecordedOnExecuteBatch() throws Exception {
        try (Connection connection = MysqlEvents.connect(MysqlEvents.HOST); Statement statement = connection.createStatement()) {
            // A temporary table goes away with the connection, so the test leaves nothing behind.
            statement.execute("create temporary table batch_t (id int, name varchar(10))");
            PreparedStatement prepared = connection.prepareStatement("insert into batch_t values (?, ?)");
            // The block runs the two executeBatch calls, and events holds their span events in
            // call order.
            List<Frame> events = MysqlEvents.of("executeBatch", () -> {
                statement.addBatch("insert into batch_t values (1, 'a')");
                statement.addBatch("insert into batch_t values (2, 'b')");
                statement.addBatch("delete from batch_t where id = 3");
                statement.executeBatch();
                prepared.setInt(1, 4);
                prepared.setString(2, "d");
                prepared.addBatch();
                prepared.executeBatch();
            });
            // Literals become "?", and the two inserts, which are the same once normalized, appear
            // once: three statements give "insert ...(?, ?);delete ... ?". The prepared batch
            // records the SQL it was prepared with.
            assertEquals(Arrays.asList("insert into batch_t values (?, ?);delete from batch_t where id = ?",
                    "insert into batch_t values (?, ?)"), Arrays.asList(events.get(0).get("sql"), events.get(1).get("sql")));
        }
    }

    @Test
    public void batchSqlEndingInSemicolonsKeepsOneSeparator() throws Exception {
        try (Connection connection = MysqlEvents.connect(MysqlEvents.HOST); Statement statement = connection.createStatement()) {
            statement.execute("create temporary table batch_s (id int)");
            List<Frame> events = MysqlEvents.of("executeBatch", () -> {
                // Statements that already end in ";" are not given a second separator, and the
                // last statement keeps its own ";" at the end of the recorded SQL.
                statement.addBatch("insert into batch_s values (1);");
                statement.addBatch("update batch_s set id = 2");
                statement.addBatch("delete from batch_s where id = 2;");
                statement.executeBatch();
            });
            assertEquals("insert into batch_s values (?);update batch_s set id = ?;delete from batch_s where id = ?;", events.get(0).get("sql"));
        }
    }
}
