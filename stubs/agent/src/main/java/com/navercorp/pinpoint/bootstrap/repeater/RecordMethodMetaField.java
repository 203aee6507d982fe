/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a field woven into result objects (futures) that
 * holds the record of the call that returned them until their result is known.
 */
package com.navercorp.pinpoint.bootstrap.repeater;

public interface RecordMethodMetaField {

    void _$PINPOINT$_setRecordMethodMeta(Object recordMethodMeta);

    Object _$PINPOINT$_getRecordMethodMeta();
}
