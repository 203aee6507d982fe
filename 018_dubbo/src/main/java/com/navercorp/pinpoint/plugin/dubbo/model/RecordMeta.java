package com.navercorp.pinpoint.plugin.dubbo.model;

/**
 * Snapshot of a consumer request kept on its response future (see manager.RecordMeta).
 */
public class RecordMeta extends com.navercorp.pinpoint.plugin.dubbo.manager.RecordMeta {

    public RecordMeta(String api, Class<?>[] parameterTypes, Object[] arguments, short dataType, Long nextSpanId, String cid) {
        super(api, parameterTypes, arguments, dataType, nextSpanId, cid);
    }
}
