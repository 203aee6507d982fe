/*
 * After the intercepted Server call returns, publishes server metadata with a version taken from
 * Jetty.VERSION and the ports of the server's network connectors. Unlike Jetty78StartInterceptor,
 * nothing is set or published unless the target is a Server with at least one port.
 */
package com.navercorp.pinpoint.plugin.jetty.interceptor;

import com.navercorp.pinpoint.bootstrap.context.ServerMetaDataHolder;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.plugin.jetty.JettyConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.Jetty;

public class JettyStartInterceptor implements AroundInterceptor {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    private final boolean isDebug = logger.isDebugEnabled();

    private final TraceContext traceContext;

    public JettyStartInterceptor(TraceContext context) {
        traceContext = context;
    }

    @Override
    public void before(Object target, Object[] args) {
    }

    private int[] getPorts(Server server) {
        final List<Integer> ports = new ArrayList<Integer>();

        if (server.getConnectors() != null) {
            for (final Connector c : server.getConnectors()) {
                // Only NetworkConnector instances are asked for a port; other connectors are
                // ignored, and so is a port of -1.
                if (c instanceof NetworkConnector) {
                    if (((NetworkConnector) c).getPort() != -1) {
                        ports.add(((NetworkConnector) c).getPort());
                    }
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
        // Same trimming as in the other start interceptors: "1.2.v3" becomes "1.2", and a string
        // with no ".v" past index 0 is kept whole.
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

        final String version = "Eclipse Jetty/" + getVersion(Jetty.VERSION);
        final ServerMetaDataHolder holder = traceContext.getServerMetaDataHolder();
        int[] ports = null;
        if (target instanceof Server) {
            final Server server = (Server) target;
            ports = getPorts(server);
        }
        
        // ports stays null when the target is not a Server. Both this case and an empty array end
        // the call without publishing, so no metadata is sent without ports.
        if(ports == null) {
            return;
        }
        if(ports.length == 0) {
            return;
        }
        // Type, version and ports are set on the holder first, so the publish calls that follow
        // carry this server's values.
        holder.setServer(JettyConstants.JETTY, version, ports);
        holder.publishServerMetaData();
        holder.publishAdditionalMetadata();
    }
}
