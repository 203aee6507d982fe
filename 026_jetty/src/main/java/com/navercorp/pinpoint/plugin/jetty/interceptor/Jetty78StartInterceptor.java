/*
 * After the intercepted Server call returns, publishes the server's metadata: a version string
 * built from Server.getVersion() and the listening ports gathered from its connectors. Publishing
 * happens on every call, even when the target is not a Server (ports then stays null) or when no
 * port was found.
 */
package com.navercorp.pinpoint.plugin.jetty.interceptor;

import com.navercorp.pinpoint.bootstrap.context.ServerMetaDataHolder;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.plugin.jetty.JettyConstants;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;

public class Jetty78StartInterceptor implements AroundInterceptor {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    private final boolean isDebug = logger.isDebugEnabled();

    private final TraceContext traceContext;

    public Jetty78StartInterceptor(TraceContext context) {
        traceContext = context;
    }

    @Override
    public void before(Object target, Object[] args) {
    }

    private int[] getPorts(Server server) {
        final List<Integer> ports = new ArrayList<Integer>();

        if (server.getConnectors() != null) {
            for (final Connector c : server.getConnectors()) {
                try {
                    // getPort is resolved reflectively on Connector itself for each connector. Any
                    // exception from the lookup, the invoke or the unboxing is swallowed, and that
                    // connector is skipped.
                    final Method method = Connector.class.getDeclaredMethod("getPort");
                    final int port = (java.lang.Integer) method.invoke(c);
                    // A port of -1 is left out of the list.
                    if (port != -1) {
                        ports.add(port);
                    }
                } catch (Exception t) {
                }
            }
        }

        final int[] retVal = new int[ports.size()];
        final Iterator<Integer> iter = ports.iterator();
        int i = 0;
        while (iter.hasNext()) {
            retVal[i] = iter.next();
            i++;
        }
        return retVal;
    }

    String getVersion(String Version) {
        // Cuts the version at the first ".v" when it appears after index 0, so "1.2.v3" gives
        // "1.2". A string without ".v", or one starting with it, is returned unchanged.
        if (Version.indexOf(".v") > 0) {
            return Version.substring(0, Version.indexOf(".v"));
        }
        return Version;
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if (isDebug) {
            logger.afterInterceptor(target, args, result, throwable);
        }

        final String version = "Eclipse Jetty/" + getVersion(Server.getVersion());
        final ServerMetaDataHolder holder = traceContext.getServerMetaDataHolder();
        int[] ports = null;

        if (target instanceof Server) {
            final Server server = (Server) target;
            ports = getPorts(server);
        }

        // The server type, version and ports are set on the shared holder before both publish
        // calls.
        holder.setServer(JettyConstants.JETTY, version, ports);
        holder.publishServerMetaData();
        holder.publishAdditionalMetadata();
    }
}
