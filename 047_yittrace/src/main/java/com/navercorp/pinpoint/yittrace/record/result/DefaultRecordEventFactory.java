/*
 * Supplies new empty RecordEvent instances, and their class, to generic code that works through
 * the ObjectFactory contract.
 */
package com.navercorp.pinpoint.yittrace.record.result;

public class DefaultRecordEventFactory implements RecordEventFactory<RecordEvent> {

    @Override
    public RecordEvent newInstance() {
        return new RecordEvent();
    }

    @Override
    public Class<RecordEvent> getType() {
        return RecordEvent.class;
    }

}
