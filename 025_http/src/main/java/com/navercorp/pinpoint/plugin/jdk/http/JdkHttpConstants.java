/*
 * Shared constants of the JDK HttpURLConnection plug-in: the service type recorded on its span
 * events, marked to record statistics, and the interceptor scope name.
 */
package com.navercorp.pinpoint.plugin.jdk.http;

import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.trace.ServiceTypeFactory;
import com.navercorp.pinpoint.common.trace.ServiceTypeProperty;

public final class JdkHttpConstants {

    public static final ServiceType SERVICE_TYPE = ServiceTypeFactory.of(9055, "JDK_HTTPURLCONNECTOR", "JDK_HTTPCONNECTOR", ServiceTypeProperty.RECORD_STATISTICS);

    public static final String SCOPE = "HttpURLConnection";

    private JdkHttpConstants() {
    }
}
