/*
 * After a woven driver connection is constructed, stores on it a DatabaseInfo made from its
 * original host, port and database. The getters and the DatabaseInfo field read here are added to
 * connection classes by MySqlPlugin.
 */
package com.navercorp.pinpoint.plugin.jdbc.mysql.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.plugin.jdbc.DatabaseInfoAccessor;
import com.navercorp.pinpoint.bootstrap.plugin.jdbc.DefaultDatabaseInfo;
import com.navercorp.pinpoint.common.plugin.util.HostAndPort;
import com.navercorp.pinpoint.plugin.jdbc.mysql.MySqlConstants;
import com.navercorp.pinpoint.plugin.jdbc.mysql.mysql6.interceptor.DatabaseGetter;
import com.navercorp.pinpoint.plugin.jdbc.mysql.mysql6.interceptor.OrigHostToConnectToGetter;
import com.navercorp.pinpoint.plugin.jdbc.mysql.mysql6.interceptor.OrigPortToConnectToGetter;

import java.util.Collections;

/**
 * After a driver connection (ConnectionImpl, every line) is built, keeps on it the DatabaseInfo of the host, port and
 * database it connected to.
 */
public class ConnectionCreateInterceptor implements AroundInterceptor {

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // Objects that were not woven are skipped, because the casts below would fail on them.
        if (!(target instanceof DatabaseInfoAccessor)) {
            return;
        }
        // Host and port are joined into one string, which becomes the host part of the URL and the
        // only entry of the host list.
        String host = HostAndPort.toHostAndPortString(((OrigHostToConnectToGetter) target)._$PINPOINT$_getOrigHostToConnectTo(),
                ((OrigPortToConnectToGetter) target)._$PINPOINT$_getOrigPortToConnectTo());
        String database = ((DatabaseGetter) target)._$PINPOINT$_getDatabase();
        // For database "athena" the URL ends in "/athena"; the same string is given as both URL
        // arguments below.
        String url = "jdbc:mysql://" + host + "/" + database;
        ((DatabaseInfoAccessor) target)._$PINPOINT$_setDatabaseInfo(new DefaultDatabaseInfo(MySqlConstants.MYSQL,
                MySqlConstants.MYSQL_EXECUTE_QUERY, url, url, Collections.singletonList(host), database));
    }
}
