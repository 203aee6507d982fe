/*
 * Publishes server metadata when connectors are being set. It works from the connector array
 * passed in, before the call proceeds, rather than from the server. Ports are read reflectively
 * from each connector and the version comes from Server.getVersion(). Nothing is published unless
 * at least one port is found, and after does nothing.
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

public class SetConnectorsInterceptor implements AroundInterceptor {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    private final boolean isDebug = logger.isDebugEnabled();

    private final TraceContext traceContext;

    public SetConnectorsInterceptor(TraceContext context) {
        traceContext = context;
    }

    @Override
    public void before(Object target, Object[] args) {
        // Only a call with exactly one non-null Connector[] argument is handled; anything else
        // returns quietly.
        if (args == null || args.length != 1) {
            return;
        }

        if (args[0] == null) {
            return;
        }

        if (!(args[0] instanceof Connector[])) {
            return;
        }

        int[] ports = getPorts((Connector[]) args[0]);

        // An empty result publishes nothing, for example when every connector failed or reported
        // -1.
        if (ports.length == 0) {
            return;
        }

        String version = "Eclipse Jetty/" + getVersion(Server.getVersion());

        ServerMetaDataHolder holder = traceContext.getServerMetaDataHolder();

        holder.setServer(JettyConstants.JETTY, version, ports);
        holder.publishServerMetaData();
        holder.publishAdditionalMetadata();

    }

    private int[] getPorts(Connector[] connectors) {
        List<Integer> ports = new ArrayList<Integer>();

        for (Connector c : connectors) {
            Method method = null;

            try {

                // ServerConnector is matched by class name and its own public getPort is used; for
                // other connectors getPort is looked up as declared on Connector.
                if ("org.eclipse.jetty.server.ServerConnector".equals(c.getClass().getName())) {
                    method = c.getClass().getMethod("getPort");
                } else {
                    method = Connector.class.getDeclaredMethod("getPort");
                }

                // Lookup, invoke and unboxing failures are swallowed, which skips that connector;
                // a port of -1 is skipped as well.
                Integer port = (Integer) method.invoke(c);
                if (port != -1) {
                    ports.add(port);
                }
            } catch (Exception t) {
            }
        }

        int[] retVal = new int[ports.size()];
        Iterator<Integer> iter = ports.iterator();

        int i = 0;

        while (iter.hasNext()) {
            retVal[i] = iter.next();
            i++;
        }
        return retVal;
    }

    String getVersion(String Version) {
        // Cuts at a ".v" found past index 0, so "1.2.v3" becomes "1.2".
        if (Version.indexOf(".v") > 0) {
            return Version.substring(0, Version.indexOf(".v"));
        }
        return Version;
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
    }

}
