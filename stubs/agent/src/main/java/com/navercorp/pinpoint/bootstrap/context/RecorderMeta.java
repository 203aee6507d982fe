/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the meta of a recorded call.
 */
package com.navercorp.pinpoint.bootstrap.context;

public interface RecorderMeta {

    void setApi(String api);

    void setArgs(Class<?>[] argTypes, Object[] args);

    void setReturnType(String returnType);

    void setDataType(short dataType);
}
