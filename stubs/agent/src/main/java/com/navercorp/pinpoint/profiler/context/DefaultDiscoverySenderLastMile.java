/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): keeps each discovered database once, by database id
 * and hosts, and writes it to the agent log the first time.
 */
package com.navercorp.pinpoint.profiler.context;

import com.navercorp.pinpoint.bootstrap.context.DatabaseInfo;
import com.navercorp.pinpoint.bootstrap.context.IDiscoverySenderLastMile;
import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultDiscoverySenderLastMile implements IDiscoverySenderLastMile {

    private final PLogger logger = PLoggerFactory.getLogger(getClass());
    private final Map<String, DatabaseInfo> discovered = new ConcurrentHashMap<>();

    @Override
    public void cacheLastMileDiscovery(DatabaseInfo databaseInfo) {
        if (databaseInfo == null) {
            return;
        }
        String key = databaseInfo.getDatabaseId() + "@" + databaseInfo.getMultipleHost();
        if (discovered.putIfAbsent(key, databaseInfo) == null) {
            logger.info("last mile discovered: {} {}", databaseInfo.getType().getName(), key);
        }
    }

    /** the databases discovered so far */
    public List<DatabaseInfo> getDiscovered() {
        return new ArrayList<>(discovered.values());
    }
}
