/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): collects the databases the application was seen to
 * reach (the last mile of its calls).
 */
package com.navercorp.pinpoint.bootstrap.context;

public interface IDiscoverySenderLastMile {

    void cacheLastMileDiscovery(DatabaseInfo databaseInfo);
}
