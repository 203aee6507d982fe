/*
 * Get/set pair through which DubboRecorder attaches a RecordMeta to an object.
 */
package com.navercorp.pinpoint.plugin.dubbo.manager;

public interface RecordMetaFeild {
    void _$PINPOINT$_setRecordMeta(RecordMeta recordMeta);
    RecordMeta _$PINPOINT$_getRecordMeta();
}
