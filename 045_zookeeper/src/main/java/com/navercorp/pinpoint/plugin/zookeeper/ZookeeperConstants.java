/*
 * Shared names and the service type used by the plugin's classes.
 */
package com.navercorp.pinpoint.plugin.zookeeper;

import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.trace.ServiceTypeFactory;
import com.navercorp.pinpoint.common.trace.ServiceTypeProperty;

public interface ZookeeperConstants {
    String ZOOKEEPER_SCOPE = "ZOOKEEPER";
    String ZOOKEEPER_BACKEND_TXTYPE = "BACKEND_/zookeeper";
    /**
     * ZookeeperTraceMetadataProvider registers this service type together with an ARGS0 annotation
     * matcher.
     */
    ServiceType ZOOKEEPER = ServiceTypeFactory.of(2998, ZOOKEEPER_SCOPE, ServiceTypeProperty.TERMINAL, ServiceTypeProperty.INCLUDE_DESTINATION_ID);

    /**
     * Must equal EndPointAccessor's fully qualified name, because addField receives it only as a
     * string.
     */
    String END_POINT_ACCESSOR = "com.navercorp.pinpoint.plugin.zookeeper.EndPointAccessor";
}
