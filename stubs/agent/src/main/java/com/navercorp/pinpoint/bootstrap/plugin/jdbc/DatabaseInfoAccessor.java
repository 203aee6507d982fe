/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the field a JDBC plug-in adds to connections and
 * statements to keep their DatabaseInfo.
 */
package com.navercorp.pinpoint.bootstrap.plugin.jdbc;

import com.navercorp.pinpoint.bootstrap.context.DatabaseInfo;

public interface DatabaseInfoAccessor {

    void _$PINPOINT$_setDatabaseInfo(DatabaseInfo info);

    DatabaseInfo _$PINPOINT$_getDatabaseInfo();
}
