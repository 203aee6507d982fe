/*
 * Runs a real Druid pool over an in-memory H2 database. Through ThreadPoolFactory, it checks that
 * the pool is registered exactly once under the Druid service type and that its monitor reports
 * the pool's maximum, active connections and counters.
 */
package com.navercorp.pinpoint.plugin.druid;

import com.alibaba.druid.pool.DruidDataSource;
import com.navercorp.pinpoint.bootstrap.arms.threadpool.ThreadPoolFactory;
import com.navercorp.pinpoint.bootstrap.plugin.monitor.ThreadPoolMonitor;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * A real Druid pool over in-process H2, woven by the stand-in agent, reported through the host's thread-pool monitor.
 */
@RunWith(AgentRunner.class)
public class DruidPluginTest {

    /**
     * Monitors are matched by a name equal to the JDBC URL, so other pools registered under the
     * same service type are ignored.
     */
    private static List<ThreadPoolMonitor> monitorsOf(String url) {
        List<ThreadPoolMonitor> found = new ArrayList<>();
        for (ThreadPoolMonitor monitor : ThreadPoolFactory.getInstance().getThreadPoolMonitors(DruidConstants.SERVICE_TYPE)) {
            if (url.equals(monitor.getName())) {
                found.add(monitor);
            }
        }
        return found;
    }

    @Test
    public void poolIsMonitoredOnceAfterInit() throws Exception {
        String url = "jdbc:h2:mem:druid";
        try (DruidDataSource dataSource = new DruidDataSource()) {
            dataSource.setUrl(url);
            dataSource.setMaxActive(8);
            // Each getConnection() call runs init(). The size of 1 asserted below shows the second
            // call did not register again, and the two open connections give the active count of
            // 2.
            try (Connection first = dataSource.getConnection(); Connection second = dataSource.getConnection()) {
                List<ThreadPoolMonitor> monitors = monitorsOf(url);
                assertEquals(1, monitors.size());
                ThreadPoolMonitor monitor = monitors.get(0);
                assertEquals("druid", monitor.getType());
                assertEquals(8, monitor.getMaxPoolSize());
                assertEquals(2, monitor.getActiveCount());
                assertEquals(dataSource.getPoolingCount(), monitor.getValue("druid.idle.pooling.count"));
                assertEquals(0, monitor.getValue("druid.create.error.count"));
            }
            // Once both connections are closed, the same monitor reads zero active, so it reflects
            // the live pool.
            assertEquals(0, monitorsOf(url).get(0).getActiveCount());
        }
    }
}
