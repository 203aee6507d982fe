/*
 * Holds one shared service type; TomcatPluginTest picks out listener-setter span events by
 * comparing against this constant.
 */
package com.navercorp.pinpoint.plugin.tomcat;

import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.trace.ServiceTypeFactory;

/**
 * Service types of the Tomcat plug-in.
 */
public final class TomcatConstants {

    public static final ServiceType TOMCAT_METHOD = ServiceTypeFactory.of(1011, "TOMCAT_METHOD");

    private TomcatConstants() {
    }
}
