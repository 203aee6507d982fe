/*
 * Holds what a consumer call looked like when it was made (api, parameter types, arguments, data
 * type, optional span id and cid), so that an async reply can be recorded later without the
 * invocation. Fields are final, but the arrays are kept as passed and not copied.
 */
package com.navercorp.pinpoint.plugin.dubbo.manager;

public class RecordMeta {

    private final String api;
    private final Class<?>[] parameterTypes;
    private final Object[] arguments;
    private final short dataType;
    private final Long nextSpanId;
    private final String cid;

    public RecordMeta(String api, Class<?>[] parameterTypes, Object[] arguments, short dataType, Long nextSpanId, String cid) {
        this.api = api;
        this.parameterTypes = parameterTypes;
        this.arguments = arguments;
        this.dataType = dataType;
        this.nextSpanId = nextSpanId;
        this.cid = cid;
    }

    public String getApi() {
        return api;
    }

    public Class<?>[] getParameterTypes() {
        return parameterTypes;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public short getDataType() {
        return dataType;
    }

    public Long getNextSpanId() {
        return nextSpanId;
    }

    public String getCid() {
        return cid;
    }
}
