package com.navercorp.pinpoint.plugin.dubbo.model;

/**
 * Carrier for a RecordMeta, added to the response futures.
 */
public interface RecordMetaFeild {
    void _$PINPOINT$_setRecordMeta(RecordMeta recordMeta);
    RecordMeta _$PINPOINT$_getRecordMeta();
}
