/*
 * Builds or continues the server-side trace of a Dubbo call from the string attachments the caller
 * sent, by presenting them to RequestTraceReader as request headers.
 */
package com.navercorp.pinpoint.plugin.dubbo;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.plugin.RequestTrace;
import com.navercorp.pinpoint.bootstrap.plugin.arms.RequestTraceProxy;
import com.navercorp.pinpoint.bootstrap.plugin.request.RequestTraceReader;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

public final class DubboUtils {

    private DubboUtils() {
    }

    /**
     * The trace the caller sent in the attachments (the same headers an HSF caller sends), or a new
     * one named rpcName.
     */
    public static Trace extractHSF2DubboTracer(RequestTraceReader requestTraceReader, String rpcName, final Map<String, String> attachments) {
        // The attachments become a read-only header view: lookups read the map and setHeader does
        // nothing. A null map acts as empty both for lookups and for the header name listing.
        return requestTraceReader.read(rpcName, new RequestTraceProxy(new RequestTrace() {
            @Override
            public String getHeader(String name) {
                return attachments == null ? null : attachments.get(name);
            }

            @Override
            public void setHeader(String key, String value) {
            }

            @Override
            public Enumeration getHeaderNames() {
                return Collections.enumeration(attachments == null ? Collections.<String>emptySet() : attachments.keySet());
            }
        }));
    }
}
