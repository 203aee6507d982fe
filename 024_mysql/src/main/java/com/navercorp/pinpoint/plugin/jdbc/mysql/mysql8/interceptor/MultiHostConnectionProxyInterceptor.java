/*
 * Runs when a multi-host MySQL connection proxy is built from a ConnectionUrl, before the
 * constructor body. Using reflection, it reads the database name and the host list from that URL.
 * It then caches one DatabaseInfo with the trace context's last-mile discovery sender. All work
 * happens in before, and after does nothing. Any reflection or cast failure is logged, and the
 * constructor still runs normally.
 */
package com.navercorp.pinpoint.plugin.jdbc.mysql.mysql8.interceptor;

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

@TargetConstructor({"com.mysql.cj.conf.ConnectionUrl"})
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
    public void before(final Object target , final Object[] args) {
        // With no URL argument there is nothing to read, so nothing is cached.
        if (args[0] == null) {
            return;
        }
        try {
            // The runtime class is a subclass (failover, load-balance, ...) of ConnectionUrl, which
            // declares these methods. If a lookup fails, the catch below logs it and nothing is cached.
            Method getHostsList = args[0].getClass().getMethod("getHostsList");
            Method getDatabase = args[0].getClass().getMethod("getDatabase");
            String databaseId = (String) getDatabase.invoke(args[0]);
            List<Object> hosts = (List) getHostsList.invoke(args[0]);
            // Lists.transform returns a lazy view, so apply runs again on each element access,
            // including inside DefaultDatabaseInfo.
            List<String> hostString = Lists.transform(hosts, new Function<Object, String>(){
                @Override
                public String apply(Object hostInfo){
                    String host = "";
                    try {
                        // getDeclaredMethod finds only methods declared on the runtime class
                        // itself, not inherited ones. If the lookup or the call fails, the host
                        // becomes the empty string.
                        Method method = hostInfo.getClass().getDeclaredMethod("getHost");
                        host = (String)method.invoke(hostInfo);
                    } catch (Exception e) {
                        logger.error("converseTo HOSTIFO error",e);
                    }
                    return host;
                }
            });
            // With an empty host list nothing is cached, which also keeps get(0) below from
            // failing.
            if (hosts.size() > 0) {
                // The first host is passed in both URL positions, followed by the full host list
                // and the database name.
                DatabaseInfo databaseInfo = new DefaultDatabaseInfo(MySqlConstants.MYSQL, MySqlConstants.MYSQL_EXECUTE_QUERY, hostString.get(0), hostString.get(0), hostString, databaseId);
                IDiscoverySenderLastMile discoverySender = traceContext.getDiscoverySenderLastMile();
                discoverySender.cacheLastMileDiscovery(databaseInfo);
            }
        } catch (Exception e) {
            logger.error("Mysql reflect invoke error",e);
        }


    }

    // Intentionally empty, because the discovery entry was already cached in before.
    @Override
    public void after(final Object target , final Object[] args, final Object result, final Throwable throwable) {

    }

}
