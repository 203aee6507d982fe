/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): builds the lookup key of a call from its meta
 * (the same meta a record takes, so one filler serves both).
 */
package com.navercorp.pinpoint.bootstrap.context.replay;

import com.navercorp.pinpoint.bootstrap.context.RecorderMeta;

public interface ReplayKeyBuilder<K, M> extends RecorderMeta {

    void setAppName(String appName);

    void setDataType(short type);

    void setApi(String api);

    void setArgs(Class<?>[] argTypes, Object[] args);

    void setReturnType(String returnType);

    K buildKey();

    M getMeta();

    String metaJson(M meta);
}
