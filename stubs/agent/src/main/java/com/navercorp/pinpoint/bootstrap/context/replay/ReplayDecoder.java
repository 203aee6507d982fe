/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): turns recorded values back into objects of the
 * types the replayed method declares.
 */
package com.navercorp.pinpoint.bootstrap.context.replay;

import java.lang.reflect.Type;

public interface ReplayDecoder {

    Object convertMetaValue(Object value, Type genericType);

    Object convertBodyValue(Object value, Type genericType);

    void mergeByBody(Object from, Object to);
}
