package com.navercorp.pinpoint.plugin.jetty.interceptor;

import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.bootstrap.instrument.aspect.Aspect;
import com.navercorp.pinpoint.bootstrap.instrument.aspect.JointPoint;
import com.navercorp.pinpoint.bootstrap.instrument.aspect.PointCut;
import com.navercorp.pinpoint.plugin.jetty.EPHeaderAccessor;

import java.lang.reflect.Field;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.io.ConnectedEndPoint;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.server.AbstractHttpConnection;

/**
 * Interceptor used to add EPHeader information into response header fields.
 * <p>
 * If the argument HttpFields is null, it looks for fields in AbstractHttpConnection.
 */

@Aspect
public abstract class Jetty78GeneratorHeaderInterceptor {

    /**
     * Runs in place of completeHeader. The EP header is added to the fields argument, or, when it
     * is null, to the connection's response fields.
     */
    @PointCut
    public void completeHeader(HttpFields fields, boolean allContentAdded) {
        try {
            if (fields == null) {
                // The _endp field is looked up on the superclass of the woven class and read from
                // this instance.
                Field endp = getClass().getSuperclass().getDeclaredField("_endp");
                Object _endp = endp.get(this);

                if (_endp instanceof ConnectedEndPoint) {
                    Connection connection = ((ConnectedEndPoint) _endp).getConnection();

                    if (connection instanceof AbstractHttpConnection) {
                        // Fields stay null unless the end point is connected to an
                        // AbstractHttpConnection.
                        fields = ((AbstractHttpConnection) connection).getResponseFields();
                    }
                }
            }

            if (this instanceof EPHeaderAccessor) {
                String epHeaderValue = ((EPHeaderAccessor) this)._$PINPOINT$_getEPHeader();

                if (epHeaderValue != null) {
                    // A fresh HttpFields is created only so the header has somewhere to go. It
                    // is passed on to the original method below.
                    if (fields == null) {
                        fields = new HttpFields();
                    }

                    fields.add(Header.HTTP_EP_HEADERS.toString(), epHeaderValue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The original method is always called, even after an exception above, so header
        // completion still happens.
        __completeHeader(fields, allContentAdded);
    }

    /**
     * Stands for the original completeHeader body.
     */
    @JointPoint
    abstract void __completeHeader(HttpFields fields, boolean allContentAdded);

}
