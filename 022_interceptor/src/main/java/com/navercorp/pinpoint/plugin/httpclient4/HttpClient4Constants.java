/*
 * Service type code for HttpClient 4 span events, which record statistics, and the scope name
 * shared by its doExecute interceptors.
 */
package com.navercorp.pinpoint.plugin.httpclient4;

import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.trace.ServiceTypeFactory;
import com.navercorp.pinpoint.common.trace.ServiceTypeProperty;

public final class HttpClient4Constants {

    /**
     * Used by HttpClientExecuteMethodInterceptor when it opens the span event.
     */
    public static final ServiceType HTTP_CLIENT_4 = ServiceTypeFactory.of(9052, "HTTP_CLIENT_4", ServiceTypeProperty.RECORD_STATISTICS);

    /**
     * HttpClient4Plugin puts doExecute in this scope; the interceptor reads its current
     * invocation's attachment.
     */
    public static final String HTTP_CLIENT4_SCOPE = "HttpClient4Scope";

    private HttpClient4Constants() {
    }
}
