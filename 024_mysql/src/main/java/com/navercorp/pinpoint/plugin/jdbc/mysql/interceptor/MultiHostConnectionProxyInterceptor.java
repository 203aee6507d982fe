/*
 * Records which MySQL hosts and database a multi-host connection proxy will use, by hooking the
 * proxy constructor that takes a host list and Properties. before sorts a copy of the hosts and
 * takes the database name from the DBNAME property. It then hands a DefaultDatabaseInfo keyed on
 * the first sorted host to the trace context's last-mile discovery sender for caching. after does
 * nothing, so all the work happens in before.
 */
package com.navercorp.pinpoint.plugin.jdbc.mysql.interceptor;

import com.navercorp.pinpoint.bootstrap.context.DatabaseInfo;
import com.navercorp.pinpoint.bootstrap.context.IDiscoverySenderLastMile;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.interceptor.annotation.TargetConstructor;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScope;
import com.navercorp.pinpoint.bootstrap.plugin.jdbc.DefaultDatabaseInfo;
import com.navercorp.pinpoint.plugin.jdbc.mysql.MySqlConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

@TargetConstructor({"java.util.List", "java.util.Properties"})
public class MultiHostConnectionProxyInterceptor implements AroundInterceptor {

    private final TraceContext traceContext;
    private final MethodDescriptor methodDescriptor;
    private InterceptorScope interceptorScope;

    public MultiHostConnectionProxyInterceptor(TraceContext traceContext, MethodDescriptor methodDescriptor, InterceptorScope interceptorScope) {
        this.traceContext = traceContext;
        this.methodDescriptor = methodDescriptor;
        this.interceptorScope = interceptorScope;
    }
    @Override
    public void before(Object target, Object[] args) {
        // A null host list means there is nothing to describe, so nothing is cached.
        if (args[0] == null) {
            return ;
        }
        // A sorted copy: hosts.get(0) picks the same host whatever order the caller gave, and the
        // driver keeps its failover order.
        List<String> hosts = new ArrayList<String>((List<String>) args[0]);
        Collections.sort(hosts);
        // Stays "" when no Properties object is passed or it has no DBNAME entry.
        String databaseId = "";
        if (args[1] != null) {
            databaseId = ((Properties) args[1]).getProperty("DBNAME") == null ? "" : ((Properties) args[1]).getProperty("DBNAME");
        }
        // With an empty list there is no first host to key on, and hosts.get(0) would throw, so
        // nothing is cached.
        if (hosts.size() > 0) {
            // build databaseinfo
            final DatabaseInfo databaseInfo = new DefaultDatabaseInfo(MySqlConstants.MYSQL, MySqlConstants.MYSQL_EXECUTE_QUERY, hosts.get(0), hosts.get(0), hosts, databaseId);
            // get IDiscoverySenderLastMile
            final IDiscoverySenderLastMile discoverySender = traceContext.getDiscoverySenderLastMile();
            // cache databaseinfo
            discoverySender.cacheLastMileDiscovery(databaseInfo);
        }


    }

    // No work after the constructor; caching is complete once before returns.
    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {


    }
}
