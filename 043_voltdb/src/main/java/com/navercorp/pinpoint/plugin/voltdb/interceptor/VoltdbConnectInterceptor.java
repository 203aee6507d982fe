/*
 * After the VoltDB client's connection method returns, records the connected host and port on the
 * client through the DatabaseInfoAccessor field that VoltdbPlugin adds. The first connection on a
 * client creates a DefaultDatabaseInfo and stores it. Later connections append their host:port to
 * that same info, so one client collects each host it connected to. The before hook does nothing,
 * and the thrown exception, if any, is not consulted.
 */
package com.navercorp.pinpoint.plugin.voltdb.interceptor;

import com.navercorp.pinpoint.bootstrap.context.DatabaseInfo;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.plugin.jdbc.DatabaseInfoAccessor;
import com.navercorp.pinpoint.bootstrap.plugin.jdbc.DefaultDatabaseInfo;
import com.navercorp.pinpoint.plugin.voltdb.VoltdbConstants;

import java.util.Collections;

import org.voltdb.client.Client;

public class VoltdbConnectInterceptor implements AroundInterceptor {

    private final TraceContext traceContext;

    public VoltdbConnectInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        this.traceContext = traceContext;
    }

    @Override
    public void before(Object target, Object[] args) {

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if (!validateTarget(target)) {
            return;
        }

        if (!validateArgs(args)) {
            return;
        }

        // validateArgs guarantees these casts hold; for arguments ("node1", 21212, ...) url
        // becomes "node1:21212".
        final String host = (String)args[0];
        final int port = (Integer)args[1];
        final String url = host + ":" + port;
        DatabaseInfo dbInfo = ((DatabaseInfoAccessor)target)._$PINPOINT$_getDatabaseInfo();
        if (dbInfo == null) {
            dbInfo = new DefaultDatabaseInfo(VoltdbConstants.VOLTDB, VoltdbConstants.VOLTDB_EXECUTE_QUERY, url, "VoltDB",
                    Collections.singletonList(url), VoltdbConstants.VOLTDB + ":" + port);
            ((DatabaseInfoAccessor)target)._$PINPOINT$_setDatabaseInfo(dbInfo);
        } else {
            dbInfo.addHost(url);
        }

    }

    private boolean validateArgs(Object[] args) {
        // At least three arguments are required, though only the first two are read.
        if (args == null || args.length <= 2) {
            return false;
        }
        if (!(args[0] instanceof String)) {
            return false;
        }
        if (!(args[1] instanceof Integer)) {
            return false;
        }

        return true;
    }

    private boolean validateTarget(Object target) {
        // Both checks are needed: the target must be a VoltDB Client and carry the accessor, or
        // the cast in after would throw.
        if (!(target instanceof Client)) {
            return false;
        }
        if (!(target instanceof DatabaseInfoAccessor)) {
            return false;
        }
        return true;
    }
}
