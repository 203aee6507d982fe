package com.navercorp.pinpoint.plugin.jdbc.mysql;

import com.dorsavex.trace.yittrace.replay.datasource.h2.H2Rows;
import com.mysql.cj.jdbc.JdbcConnection;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.sql.Connection;
import java.sql.DriverManager;

import static org.junit.Assert.assertTrue;

/**
 * Connector/J 8.0 while replaying (profiler.replay.enable): connecting gives the empty connection, with no server on
 * the port connected to. The replay datasource is an empty local H2 store (-Dpinpoint.replay.init.datasource=toLocal,h2:mysql).
 */
@RunWith(AgentRunner.class)
public class MysqlReplayTest {

    @BeforeClass
    public static void createTheLocalStore() throws Exception {
        new H2Rows(System.getProperty("yittrace.replay.local.datasource.h2.dir"), "mysql").close();
    }

    @Test
    public void connectReturnsAnEmptyConnection() throws Exception {
        Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:1/athena", "athena", "athena");
        assertTrue(connection instanceof JdbcConnection);
        connection.close();
    }
}
