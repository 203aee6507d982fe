/*
 * Records the hosts and database of a multi-host MySQL connection when a proxy is built from a
 * ConnectionUrl. before reaches the URL's host list and database through reflection. It maps each
 * host-info object to its host name and caches a DefaultDatabaseInfo, keyed on the first host,
 * with the trace context's last-mile discovery sender. Any reflection or caching failure is logged
 * and swallowed, so the driver's constructor always proceeds. after does nothing.
 */
package com.navercorp.pinpoint.plugin.jdbc.mysql.mysql6.interceptor;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.navercorp.pinpoint.bootstrap.context.DatabaseInfo;
import com.navercorp.pinpoint.bootstrap.context.IDiscoverySenderLastMile;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.interceptor.annotation.TargetConstructor;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScope;
import com.navercorp.pinpoint.bootstrap.plugin.jdbc.DefaultDatabaseInfo;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.plugin.jdbc.mysql.MySqlConstants;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Caches the database info of the hosts in a ConnectionUrl.
 */

@TargetConstructor("com.mysql.cj.core.conf.url.ConnectionUrl")
public class MultiHostConnectionProxyInterceptor implements AroundInterceptor {
    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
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
        // Without a ConnectionUrl there is nothing to read, so nothing is cached.
        if (args[0] == null) {
            return ;
        }

        try {
            // The runtime class is a subclass (failover, load-balance, ...) of ConnectionUrl, which
            // declares these methods. If a lookup fails, the catch below logs it and nothing is cached.
            Method getHostsList = args[0].getClass().getMethod("getHostsList");
            Method getDatabase = args[0].getClass().getMethod("getDatabase");
            String databaseId = (String)getDatabase.invoke(args[0]);
            List<Object> hosts = (List<Object>)getHostsList.invoke(args[0]);
            // Lists.transform returns a lazy view: getHost is looked up and invoked again each
            // time an element is read, so the two hostString.get(0) calls each do their own
            // reflection.
            List<String> hostString = Lists.transform(hosts, new Function<Object, String>() {
                @Override
                public String apply(Object hostInfo) {
                    String host = "";
                    try {
                        // getDeclaredMethod finds only methods declared on the element's exact
                        // runtime class, not inherited ones. When the lookup or call fails, the
                        // error is logged and that host maps to "" rather than aborting.
                        Method method = hostInfo.getClass().getDeclaredMethod("getHost");
                        host = (String)method.invoke(hostInfo);
                    } catch (Exception e) {
                        logger.error("converseTo HOSTIFO error", e);
                    }
                    return host;
                }
            });

            // An empty host list has no first host to key on, so nothing is cached.
            if (hosts.size() > 0) {
                // build databaseinfo
                final DatabaseInfo databaseInfo = new DefaultDatabaseInfo(MySqlConstants.MYSQL, MySqlConstants.MYSQL_EXECUTE_QUERY, hostString.get(0), hostString.get(0), hostString, databaseId);
                // get IDiscoverySenderLastMile
                final IDiscoverySenderLastMile discoverySender = traceContext.getDiscoverySenderLastMile();
                // cache databaseinfo
                discoverySender.cacheLastMileDiscovery(databaseInfo);
            }
        } catch (Exception e) {
            // Any exception from reflection, casting or caching ends here, so interception never
            // breaks the connection setup.
            logger.error("Mysql reflect invoke error", e);
        }
    }

    /**
     * No work after the constructor; caching finishes in before.
     */
    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {


    }
}
