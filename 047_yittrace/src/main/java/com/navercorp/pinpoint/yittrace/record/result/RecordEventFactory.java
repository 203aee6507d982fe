/*
 * Narrows the generic object factory to RecordEvent and its subclasses.
 */
package com.navercorp.pinpoint.yittrace.record.result;

import com.navercorp.pinpoint.yittrace.codec.ObjectFactory;

public interface RecordEventFactory<T extends RecordEvent> extends ObjectFactory<T> {
}
