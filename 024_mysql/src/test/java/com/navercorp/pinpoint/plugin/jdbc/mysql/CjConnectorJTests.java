/*
 * Tests that the com.mysql.cj lines (6.0 and 8.0) also cache a failover connection so its
 * DatabaseInfo can be found by host.
 */
package com.navercorp.pinpoint.plugin.jdbc.mysql;

import com.navercorp.pinpoint.bootstrap.context.DatabaseInfo;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * What the com.mysql.cj lines (6.0, 8.0) do besides.
 */
public abstract class CjConnectorJTests extends ConnectorJTests {

    @Test
    public void failoverConnectionIsCachedForDiscovery() throws Exception {
        // A two-host URL whose connection is closed at once; only the cached info is checked.
        MysqlEvents.connect("localhost:3306," + MysqlEvents.HOST).close();
        DatabaseInfo info = MysqlEvents.discovered(Arrays.asList("localhost", "127.0.0.1"));
        assertNotNull(info);
        assertEquals("athena", info.getDatabaseId());
    }
}
