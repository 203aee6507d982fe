/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): what a server plug-in learns about the server it runs
 * in (type, version, ports, connectors); publishing writes it to the agent log.
 */
package com.navercorp.pinpoint.bootstrap.context;

import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.trace.ServiceType;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServerMetaDataHolder {

    private final PLogger logger = PLoggerFactory.getLogger(getClass());

    private ServiceType serverType;
    private String serverInfo;
    private int[] ports = new int[0];
    private final Map<String, Integer> connectors = new LinkedHashMap<>();

    public synchronized void setServer(ServiceType serverType, String serverInfo, int[] ports) {
        this.serverType = serverType;
        this.serverInfo = serverInfo;
        this.ports = ports == null ? new int[0] : ports.clone();
    }

    /** a protocol the server listens with, e.g. ("http", 8080) */
    public synchronized void addConnector(String protocol, int port) {
        connectors.put(protocol, port);
    }

    public synchronized void publishServerMetaData() {
        logger.info("server meta data: type={} info={} ports={}",
                serverType == null ? null : serverType.getName(), serverInfo, Arrays.toString(ports));
    }

    public synchronized void publishAdditionalMetadata() {
        logger.info("server connectors: {}", connectors);
    }

    @Override
    public synchronized String toString() {
        return "ServerMetaDataHolder{type=" + (serverType == null ? null : serverType.getName()) + ", info=" + serverInfo
                + ", ports=" + Arrays.toString(ports) + ", connectors=" + connectors + '}';
    }
}
