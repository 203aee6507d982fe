/*
 * Holds the OK_HTTP_CLIENT service type (code 9058, with statistics recorded) and the scope name
 * that OkHttpPlugin gives to both the call and builder interceptors. The class has no instances.
 */
package com.navercorp.pinpoint.plugin.okhttp;

import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.trace.ServiceTypeFactory;
import com.navercorp.pinpoint.common.trace.ServiceTypeProperty;

public final class OkHttpConstants {

    public static final ServiceType OK_HTTP_CLIENT = ServiceTypeFactory.of(9058, "OK_HTTP_CLIENT", ServiceTypeProperty.RECORD_STATISTICS);

    /** Call.execute() and the Request.Builder.build() calls made inside it */
    public static final String CALL_SCOPE = "OkHttpCallScope";

    private OkHttpConstants() {
    }
}
