/*
 * Tests that only Connector/J 5.1 has, on top of the shared tests: executeQuery records the result
 * size, and a failover connection is cached for discovery while the driver keeps its host order.
 */
package com.navercorp.pinpoint.plugin.jdbc.mysql;

import com.navercorp.pinpoint.bootstrap.context.DatabaseInfo;
import com.navercorp.pinpoint.profiler.stub.Frame;
import org.junit.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Connector/J 5.1 (the default surefire execution).
 */
public class Mysql51PluginTest extends ConnectorJTests {

    @Test
    public void resultSetSizeIsRecordedOnExecuteQuery() throws Exception {
        try (Connection connection = MysqlEvents.connect(MysqlEvents.HOST); Statement statement = connection.createStatement()) {
            List<Frame> events = MysqlEvents.of("executeQuery", () -> {
                // The selected value is twelve characters long, so the recorded size is at least
                // 12.
                try (ResultSet rows = statement.executeQuery("select 'twelve bytes'")) {
                    assertTrue(rows.next());
                }
            });
            // The recorded size only has to be at least 12, since it can count more than the value
            // itself.
            assertTrue(events.get(0).toString(), (Integer) events.get(0).getAttributes().get("sql.result.bytes") >= 12);
        }
    }

    @Test
    public void failoverConnectionIsCachedWithoutReorderingItsHosts() throws Exception {
        // The URL lists localhost first, so the driver connects to that host first.
        try (Connection connection = MysqlEvents.connect("localhost:3306," + MysqlEvents.HOST)) {
            // the driver still starts on the first host of the URL
            assertEquals("localhost", ((com.mysql.jdbc.MySQLConnection) connection).getHost());
        }
        // Looks up the cached info by a list of hosts and expects database athena.
        DatabaseInfo info = MysqlEvents.discovered(Arrays.asList(MysqlEvents.HOST, "localhost:3306"));
        assertNotNull(info);
        assertEquals("athena", info.getDatabaseId());
    }
}
